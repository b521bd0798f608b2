/*
 * Lets a player mark tamed subordinates they own and later, after a full cast, teleport one or all
 * of them next to themselves. A shift-press marks the aimed animal. A shift-release is rerouted to
 * onPressed and marks as well. Either way the animal's UUID is added to a comma-separated list in
 * the skill tag. Shift-scrolling moves a stored index through that list. A normal release that
 * passes the cast time and energy checks runs mode 1 on every subordinate LegacySkillHelper
 * reports, or mode 0 on the entity at the stored index. It then plays the sound, adds mastery and
 * sets a cooldown of 5.
 */
package com.github.ixrotro.trnightmare.ability.magic.summoning;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/**
 * Summon Subordinate: teleports subordinates next to the caster once the cast completes.
 *
 * SINGLE (mode 0): summons the selected marked subordinate (Shift + scroll cycles the selection).
 * ALL (mode 1): summons every subordinate owned by the player.
 *
 * Marks (Shift + press): appends the looked-at tamed subordinate owned by the player to a
 * comma-separated UUID list in the skill tag, without duplicates.
 */
public class SummonSubordinateMagic extends Magic {

    private static final int CAST_TIME = 240; // 12.0s
    /**
     * Flat cost, returned for both modes and for any caster.
     */
    private static final double MAGICULE_COST = 5000.0;

    /**
     * Tag keys: TAG_MARKED holds the UUID list as text, and TAG_INDEX holds the selected position
     * in it, which reads as 0 when absent.
     */
    private static final String TAG_MARKED = "MarkedSubordinates";
    private static final String TAG_INDEX = "MarkedSubIndex";

    public SummonSubordinateMagic() {
        super(MagicType.MISC);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.magic.summon_subordinate.mode." + mode);
    }

    /**
     * Any mode other than 0 goes to 0, and the direction flag is ignored because with two modes
     * both directions land on the same mode.
     */
    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Only two modes — flip.
        return currentMode == 0 ? 1 : 0;
    }

    // Shift + scroll cycles the marked selection.

    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        // Always allowed; onScroll itself returns early unless the user is a shift-holding player
        // with a non-empty list.
        return true;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity user, double scrollDelta, int mode) {
        if (!(user instanceof Player player)) return;
        if (!player.isShiftKeyDown()) return;

        List<UUID> marked = readMarked(instance);
        if (marked.isEmpty()) return;

        int idx = instance.getOrCreateTag().getInt(TAG_INDEX);
        // Wraps at both ends: with three marks, scrolling down from 0 gives 2 and scrolling up
        // from 2 gives 0. A delta of exactly zero counts as up.
        if (scrollDelta < 0) {
            idx = (idx <= 0) ? marked.size() - 1 : idx - 1;
        } else {
            idx = (idx >= marked.size() - 1) ? 0 : idx + 1;
        }
        instance.getOrCreateTag().putInt(TAG_INDEX, idx);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player)) return;

        // Shift + press → mark the targeted owned subordinate.
        if (player.isShiftKeyDown()) {
            // Aims up to 10 blocks; only a tamed TamableAnimal owned by this player is marked, and
            // any other target is ignored without a message.
            LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 10.0, false);
            if (target instanceof TamableAnimal tame
                    && tame.isTame()
                    && tame.isOwnedBy(player)) {
                addMarked(instance, target.getUUID());
                player.displayClientMessage(Component.translatable("trnightmare.magic.summon_subordinate.marked", target.getName()), true);
            }
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int timeHeld, int keyNumber, int mode) {
        // Tested before the cast-time check, so a shift release only marks, whatever the hold
        // length, and never summons.
        if (entity instanceof Player player && player.isShiftKeyDown()) {
            onPressed(instance, entity, keyNumber, mode);
            return;
        }
        if (timeHeld < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        if (!(entity instanceof Player player)) return;

        int effectiveMode = mode;

        if (effectiveMode == 1) {
            // ---- Mode All-Subordinate: teleport every owned subordinate to player ----
            List<LivingEntity> subs = LegacySkillHelper.getSubordinatesOwnedBy(player);
            for (LivingEntity sub : subs) {
                summonToPlayer(sub, player);
            }
        } else {
            // ---- Mode Single-Subordinate: summon the SELECTED marked subordinate ----
            List<UUID> marked = readMarked(instance);
            if (marked.isEmpty()) return; // Nothing marked: no sound, mastery or cooldown

            int idx = instance.getOrCreateTag().getInt(TAG_INDEX);
            // Caps the stored index at the last entry, so an index past the end of the list still
            // picks an element.
            idx = Math.min(idx, marked.size() - 1);
            UUID selected = marked.get(idx);

            // Looks the UUID up in the caster's level. If nothing living matches, target stays
            // null and nothing moves, but the sound, mastery and cooldown below still happen.
            Entity found = LegacySkillHelper.getEntityFromUUID((ServerLevel) player.level(), selected,
                    e -> e instanceof LivingEntity);
            LivingEntity target = (found instanceof LivingEntity le) ? le : null;

            if (target != null) {
                summonToPlayer(target, player);
            }
        }

        // FX: enderman teleport sound; no particles needed.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);

        // Reached in both modes once the energy check passed, including when mode 1 finds no
        // subordinates.
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 5);
    }

    private void summonToPlayer(LivingEntity target, Player player) {
        // A Mob is passed to setFollow and has its attack target cleared before it moves.
        if (target instanceof Mob mob) {
            LegacySkillHelper.setFollow(mob);
            mob.setTarget(null);
        }
        // Lands one block along both +X and +Z from the caster at the caster's height. Zeroing
        // velocity afterwards stops any momentum the target carried before the jump.
        target.teleportTo(player.getX() + 1.0, player.getY(), player.getZ() + 1.0);
        target.setDeltaMovement(0, 0, 0);
    }

    // ---- marked-list codec (CSV of UUID strings in the skill tag) ----

    private static List<UUID> readMarked(ManasSkillInstance instance) {
        String csv = instance.getOrCreateTag().getString(TAG_MARKED);
        // An absent or empty tag gives an immutable empty list, which is why addMarked copies it
        // into an ArrayList before adding.
        if (csv.isEmpty()) return List.of();
        List<UUID> out = new ArrayList<>();
        // Blank pieces, such as those left by a trailing comma, are skipped, and each piece is
        // trimmed before parsing.
        for (String s : csv.split(",")) {
            if (!s.isBlank()) {
                out.add(UUID.fromString(s.trim()));
            }
        }
        return out;
    }

    private static void addMarked(ManasSkillInstance instance, UUID uuid) {
        List<UUID> ids = new ArrayList<>(readMarked(instance));
        // Marking an already listed subordinate leaves the list unchanged, so no duplicates build
        // up.
        if (!ids.contains(uuid)) ids.add(uuid);
        // Joins with commas, so two ids become "a,b"; orElse gives an empty string for an empty
        // list.
        instance.getOrCreateTag().putString(TAG_MARKED,
                ids.stream().map(UUID::toString).reduce((a, b) -> a + "," + b).orElse(""));
        instance.markDirty();
    }

}
