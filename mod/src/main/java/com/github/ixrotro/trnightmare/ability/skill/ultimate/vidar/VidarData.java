/*
 * Keeps Vidar state on a skill instance's tag. It holds a five-bit mask of held swords and, for
 * each rival, a snapshot of losses, learned skill ids and max EP. The snapshots are stored inside
 * the rival records that ReprisalData keeps. Readers return 0, 0.0 or an empty list when
 * ReprisalData.rival finds no record for the UUID. Writers that change a rival record call
 * markDirty afterwards. inherit copies the two Reprisal keys from one instance onto another once,
 * and a flag on the destination blocks any later copy.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar;

import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

/** State helpers over the instance tag. Rival rows are read from the Reprisal rival records. */
public final class VidarData {

    // tag keys
    public static final String TAG_SWORDS = "VidarSwords";
    public static final String TAG_GRANTED = "VidarGrantedFootwork";
    public static final String TAG_REFUSAL_READY = "VidarRefusalReady";
    public static final String TAG_REFLECTS = "VidarReflects";
    public static final String TAG_REFLECT_KIND = "VidarReflectKind";
    public static final String TAG_PERFECT_UNTIL = "VidarPerfectUntil";
    public static final String TAG_UNDERSTAND_READY = "VidarUnderstandReady";
    public static final String TAG_FINALE_UNTIL = "VidarFinaleUntil";
    public static final String TAG_GRAB_UNTIL = "VidarGrabUntil";
    public static final String TAG_BATTLE_RIVAL = "VidarBattleRival";
    public static final String TAG_GREEN_UNTIL = "VidarGreenUntil";
    /** Boolean: set once the rival records have been inherited, so they are copied only once. */
    public static final String TAG_INHERITED = "VidarInherited";

    // sword bit indices
    public static final int RED = 0, BLUE = 1, YELLOW = 2, GREEN = 3, BLACK = 4;
    /**
     * Matches the five bit indices RED..BLACK (0 to 4), which are also the bits that swordCount's
     * 0b11111 mask keeps.
     */
    public static final int SWORD_COUNT = 5;

    // ── snapshot sub-keys (within one rival's record) ─────────────────────────
    private static final String LOSSES = "losses";
    private static final String KIT = "kit";   // ListTag<String> of skill ids
    private static final String EP = "ep";

    private VidarData() {
    }

    // ══ swords ════════════════════════════════════════════════════════════════

    public static boolean hasSword(ManasSkillInstance vidar, int sword) {
        // The sword index is a bit position, so YELLOW (2) tests the mask 0b100.
        return (ReprisalData.getInt(vidar, TAG_SWORDS) & (1 << sword)) != 0;
    }

    public static void addSword(ManasSkillInstance vidar, int sword) {
        // OR sets the bit, so adding a sword already held leaves the mask unchanged: holdings are
        // a set, not a count.
        ReprisalData.putInt(vidar, TAG_SWORDS, ReprisalData.getInt(vidar, TAG_SWORDS) | (1 << sword));
    }

    /** Consume one sword; false if not held. */
    public static boolean useSword(ManasSkillInstance vidar, int sword) {
        int bits = ReprisalData.getInt(vidar, TAG_SWORDS);
        if ((bits & (1 << sword)) == 0) return false;
        // Clears only this sword's bit: with bits 0b01011, using BLUE (1) stores 0b01001.
        ReprisalData.putInt(vidar, TAG_SWORDS, bits & ~(1 << sword));
        return true;
    }

    public static int swordCount(ManasSkillInstance vidar) {
        // Only the low five bits are counted, so any higher bits are ignored: 0b100101 counts as
        // 0b00101, giving 2.
        return Integer.bitCount(ReprisalData.getInt(vidar, TAG_SWORDS) & 0b11111);
    }

    // ══ snapshots (stored in the Reprisal rival record) ══════════════════════

    public static int losses(ManasSkillInstance vidar, UUID target) {
        return ReprisalData.rival(vidar, target) == null ? 0
                : ReprisalData.rivalTag(vidar, target).getInt(LOSSES);
    }

    /** +1 loss for this rival. */
    public static void addLoss(ManasSkillInstance vidar, UUID target) {
        // A missing key reads as 0, so the first loss stores 1.
        CompoundTag rec = ReprisalData.rivalTag(vidar, target);
        rec.putInt(LOSSES, rec.getInt(LOSSES) + 1);
        vidar.markDirty();
    }

    /** Snapshot of a rival: current learned skill-id list + max EP. */
    public static void snapshot(ManasSkillInstance vidar, LivingEntity target) {
        // Each call replaces the kit and EP stored earlier, and the loss count is left as it was.
        CompoundTag rec = ReprisalData.rivalTag(vidar, target.getUUID());
        ListTag list = new ListTag();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            // Temporary skills, skills with negative mastery and skills without an id are left out
            // of the kit.
            if (skill.isTemporarySkill()) continue;
            if (skill.getMastery() < 0) continue;
            if (skill.getSkillId() == null) continue;
            list.add(StringTag.valueOf(skill.getSkillId().toString()));
        }
        rec.put(KIT, list);
        rec.putDouble(EP, EnergyHelper.getMaxEP(target));
        vidar.markDirty();
    }

    public static List<String> kit(ManasSkillInstance vidar, UUID target) {
        List<String> ids = new ArrayList<>();
        if (ReprisalData.rival(vidar, target) == null) return ids;
        // getList with TAG_STRING gives an empty list when the key is missing or holds another
        // type, so the result is then empty.
        ListTag list = ReprisalData.rivalTag(vidar, target).getList(KIT, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) ids.add(list.getString(i));
        return ids;
    }

    public static double ep(ManasSkillInstance vidar, UUID target) {
        return ReprisalData.rival(vidar, target) == null ? 0.0
                : ReprisalData.rivalTag(vidar, target).getDouble(EP);
    }

    /** Rivals with at least one mark. */
    public static int rivalCount(ManasSkillInstance vidar) {
        int n = 0;
        for (ReprisalData.Rival rival : ReprisalData.all(vidar))
            if (rival.marks() > 0) n++;
        return n;
    }

    /**
     * Carry the rival records and copied uniques from one instance onto another.
     * Does nothing if the target has already inherited once.
     */
    public static void inherit(ManasSkillInstance from, ManasSkillInstance to) {
        CompoundTag src = from.getOrCreateTag();
        CompoundTag dst = to.getOrCreateTag();
        // The flag is checked on the destination only, so a second call does nothing even if the
        // source has changed since.
        if (dst.getBoolean(TAG_INHERITED)) return;
        for (String key : new String[]{"ReprisalRivals",
                "ReprisalUniquesCopied"}) {
            if (!src.contains(key)) continue;
            // The tag is copied, so later edits to one instance do not show in the other. A key
            // missing from the source leaves the destination's value as it was.
            dst.put(key, src.get(key).copy());
        }
        // The flag is set even when neither key existed in the source, so that inheritance is also
        // used up.
        dst.putBoolean(TAG_INHERITED, true);
        to.markDirty();
    }
}
