package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.feature.ego.personalities.HopefulEgo;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Bond tracking and on-death EP/skill plunder.
 * <p>
 * Per-UUID bond score lives in a CompoundTag on the skill instance:
 * key {@link #LIST_KEY} maps target UUID string -> bond points.
 * <ul>
 *   <li>Every 5 ticks: named subordinates in range gain {@code bondGain} points; bonded ones out of range decay by 1.</li>
 *   <li>On subordinate death (not by the owner, actual death): EP + skill plunder per tier thresholds.</li>
 * </ul>
 */
public final class SarielUnyieldHelper {

    // ── NBT keys ───────────────────────────────────────────────────────────────
    private static final String LIST_KEY  = "SarielUnyieldingList";
    private static final String TICK_KEY  = "SarielUnyieldTick";

    // ── Tuning ─────────────────────────────────────────────────────────────────
    private static final int RADIUS         = 30;   // blocks
    private static final int POINT_INTERVAL = 5;    // evaluate bonds every N ticks

    /** Bond points per EP-steal tier on death (tier capped at 10). */
    private static final int POINT_EP      = 60;
    /** Minimum raw bond score for any skill plunder to occur. */
    private static final int SKILL_THRESHOLD   = 120;
    /** Minimum bond score to plunder a unique skill; also caps the gain of newly bonded entries. */
    private static final int UNIQUE_THRESHOLD  = 600;
    /** Minimum bond score to plunder an ultimate skill. */
    private static final int ULTIMATE_THRESHOLD = 6000;

    private SarielUnyieldHelper() {}

    // ── Per-tick bond update ───────────────────────────────────────────────────

    public static void tick(ManasSkillInstance instance, LivingEntity owner) {
        int tick = instance.getOrCreateTag().getInt(TICK_KEY) + 1;
        instance.getOrCreateTag().putInt(TICK_KEY, tick);

        // Bonds are evaluated only on every POINT_INTERVAL-th call. The counter is stored on the
        // instance, so the phase carries over between calls.
        if (tick % POINT_INTERVAL != 0) return;

        int bondGain = HopefulEgo.bondGain(owner, instance.isMastered(owner));

        List<String> inRange = new ArrayList<>();
        for (LivingEntity e : owner.level().getEntitiesOfClass(
                LivingEntity.class, owner.getBoundingBox().inflate(RADIUS))) {
            if (isNamed(owner, e)) inRange.add(e.getStringUUID());
        }

        CompoundTag cfg = instance.getOrCreateTag();

        // On the first pass, the list is created only if someone is in range. Otherwise the key
        // stays absent and every query returns 0.
        if (!cfg.contains(LIST_KEY)) {
            if (inRange.isEmpty()) return;
            CompoundTag fresh = new CompoundTag();
            for (String id : inRange) fresh.putInt(id, bondGain);
            cfg.put(LIST_KEY, fresh);
            instance.markDirty();
            return;
        }

        CompoundTag bonds = cfg.getCompound(LIST_KEY);

        // Iterate over a copy of the keys, since entries are removed inside the loop.
        for (String id : List.copyOf(bonds.getAllKeys())) {
            if (inRange.contains(id)) {
                bonds.putInt(id, bonds.getInt(id) + bondGain);
                inRange.remove(id); // remaining entries are new bonds
            } else {
                // Decay is 1 point per evaluation (every 5 ticks), so an entry holding 120 points
                // lasts 600 ticks out of range. An entry that reaches 0 is removed, not kept at
                // zero.
                int decayed = bonds.getInt(id) - 1;
                if (decayed <= 0) bonds.remove(id);
                else bonds.putInt(id, decayed);
            }
        }

        for (String id : inRange) {
            // A new bond starts from 0, since getInt returns 0 for an absent key, so its first
            // gain is capped at UNIQUE_THRESHOLD. For example, a bondGain of 700 stores 600.
            // Entries created at 87-89, when the list did not yet exist, skip this cap.
            bonds.putInt(id, Math.min(bonds.getInt(id) + bondGain, UNIQUE_THRESHOLD));
        }

        instance.markDirty();
    }

    // ── Death → EP + skill plunder ─────────────────────────────────────────────

    /**
     * Called on subordinate death.
     * Routes EP steal through {@link EnergyHelper#gainAura}/{@link EnergyHelper#gainMagicule}.
     * Skill plunder uses {@link TensuraEventCompat#isSkillPlunderVetoed} for the SkillPlunderEvent hook.
     */
    public static void onSubordinateDeath(ManasSkillInstance instance,
            LivingEntity owner, LivingEntity dead, DamageSource source) {
        if (source instanceof TensuraDamageSource tds && tds.tensura$isNotActualDeath()) return;
        // This returns before remove(), so when the owner kills the subordinate, or the death is
        // not an actual death, the bond entry stays and nothing is plundered.
        if (source.getEntity() == owner) return;
        if (!isNamed(owner, dead)) return;

        int points = getPoints(instance, dead);
        // One tier per 60 points, capped at 10. For example, 250 points gives tier 4, and anything
        // from 600 points up gives tier 10 (100%).
        int tier   = Math.min(points / POINT_EP, 10);

        // The entry is cleared before the tier check, so bonds under POINT_EP (tier 0) are also
        // lost on death. The points value was read first and still drives plunderSkills.
        remove(instance, dead);
        if (tier <= 0) return;

        IExistence ep = TensuraStorages.getExistenceFrom(dead);
        // For example, 1000 aura at tier 4 gives 400, then the result is limited to
        // maximumEPSteal. Magicule is handled the same way and capped separately.
        double aura = Math.min(ep.getAura()      * 0.1 * tier, EnergyHelper.CONFIG.maximumEPSteal);
        double mag  = Math.min(ep.getMagicule()  * 0.1 * tier, EnergyHelper.CONFIG.maximumEPSteal);

        if (owner instanceof Player p) {
            p.displayClientMessage(
                    Component.translatable("tensura.ep.acquire_fallen", aura + mag, dead.getName())
                            .withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
            p.playNotifySound(TensuraSoundEvents.ENERGY_DRAIN.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
        }

        // MAX gain applies to non-player victims, or to player victims when the EP-steal game rule allows it.
        boolean canGainFromVictim = !(dead instanceof Player) || TensuraGameRules.canEpSteal(dead.level());
        if (canGainFromVictim) {
            EnergyHelper.gainAura(owner, aura, EnergyHelper.GainType.MAX);
            EnergyHelper.gainMagicule(owner, mag, EnergyHelper.GainType.MAX);
            // The victim's own EP drop is suppressed only when the MAX gain was applied.
            ep.setSkippingEPDrop(true);
            ep.markDirty();
        }

        // Current energy is always granted, regardless of the MAX gain above.
        EnergyHelper.gainAura(owner, aura, EnergyHelper.GainType.NORMAL);
        EnergyHelper.gainMagicule(owner, mag, EnergyHelper.GainType.NORMAL);

        plunderSkills(instance, owner, dead, points);
    }

    private static void plunderSkills(ManasSkillInstance instance,
            LivingEntity owner, LivingEntity dead, int points) {
        if (points < SKILL_THRESHOLD) return;
        if (dead.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return;
        // Player victims lose skills only in hardcore worlds. Other entity types are subject only
        // to the tag check.
        if (dead instanceof Player && !dead.level().getLevelData().isHardcore()) return;

        // This is a snapshot, because forgetSkill below changes the victim's learned skills during
        // the loop.
        List<ManasSkillInstance> deadSkills = List.copyOf(
                SkillAPI.getSkillsFrom(dead).getLearnedSkills());

        for (ManasSkillInstance skillInst : deadSkills) {
            if (!canGainSkill(skillInst, points)) continue;

            Changeable<ManasSkill> skill = Changeable.of(skillInst.getSkill());
            if (TensuraEventCompat.isSkillPlunderVetoed(dead, owner, true, skill.get())) continue;

            ManasSkillInstance newSkill = skill.get().createDefaultInstance();
            MutableComponent msg = Component.translatable("tensura.skill.acquire_fallen",
                            newSkill.getChatDisplayName(true), dead.getName())
                    .withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));

            // If learning fails, the victim keeps the skill. It is forgotten only after the owner
            // has learned it.
            if (!SkillHelper.learnSkill(owner, newSkill, instance.getRemoveTime(), msg)) continue;

            dead.sendSystemMessage(Component.translatable("tensura.skill.forget.stolen",
                    skill.get().getChatDisplayName(true), owner.getName()));
            SkillAPI.getSkillsFrom(dead).forgetSkill(skill.get());

            if (owner instanceof Player p) {
                p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.0F);
            }
        }
    }

    // ── Skill gain eligibility ─────────────────────────────────────────────────
    // Bond-tier thresholds decide which skill tiers can be plundered.

    private static boolean canGainSkill(ManasSkillInstance skillInst, int points) {
        if (skillInst.isTemporarySkill() || skillInst.getMastery() < 0) return false;
        if (skillInst.is(TensuraSkillTags.NO_PLUNDERING)) return false;

        if (skillInst.is(TensuraSkillTags.MAGIC)
                && !skillInst.is(TensuraSkillTags.COPIABLE_MAGIC)) return false;

        // Order matters. A skill tagged both ultimate and unique needs ULTIMATE_THRESHOLD, because
        // the ultimate check comes first.
        if (skillInst.is(TensuraSkillTags.ULTIMATE_SKILLS)) return points >= ULTIMATE_THRESHOLD;
        if (skillInst.is(TensuraSkillTags.UNIQUE_SKILLS))   return points >= UNIQUE_THRESHOLD;
        return points >= SKILL_THRESHOLD;
    }

    // ── Bond queries ───────────────────────────────────────────────────────────

    /** Bond points held for a single target. */
    public static int getBondPoints(ManasSkillInstance instance, LivingEntity e) {
        return getPoints(instance, e);
    }

    // ── Bulk bond helpers ──────────────────────────────────────────────────────

    /** Sum of all bond entries. */
    public static int getTotalBondPoints(ManasSkillInstance instance) {
        CompoundTag cfg = instance.getOrCreateTag();
        if (!cfg.contains(LIST_KEY)) return 0;
        CompoundTag bonds = cfg.getCompound(LIST_KEY);
        int total = 0;
        for (String id : bonds.getAllKeys()) total += bonds.getInt(id);
        return total;
    }

    /**
     * Drain up to {@code n} bond points, taking from entries one after another
     * in key order until the amount is covered. Returns the number of points
     * actually consumed — less than {@code n} only if the global total was smaller.
     */
    public static int consumeBondPoints(ManasSkillInstance instance, int n) {
        // A non-positive request leaves the tag untouched.
        if (n <= 0) return 0;
        CompoundTag cfg = instance.getOrCreateTag();
        if (!cfg.contains(LIST_KEY)) return 0;
        CompoundTag bonds = cfg.getCompound(LIST_KEY);

        int consumed = 0;
        int remaining = n;
        List<String> ids = List.copyOf(bonds.getAllKeys());
        // Which entries are drained depends on the key set's iteration order. For example, A=30,
        // B=50 and n=60 removes A, leaves B=20 and returns 60 when A comes first.
        for (String id : ids) {
            if (remaining <= 0) break;
            int have = bonds.getInt(id);
            // Empty or negative entries are pruned only when they are reached before the amount is
            // covered.
            if (have <= 0) { bonds.remove(id); continue; }
            int take = Math.min(have, remaining);
            if (take >= have) bonds.remove(id);
            else bonds.putInt(id, have - take);
            consumed += take;
            remaining -= take;
        }
        // Drop the list entirely once empty, otherwise re-persist the mutated compound.
        if (bonds.getAllKeys().isEmpty()) cfg.remove(LIST_KEY);
        else cfg.put(LIST_KEY, bonds);
        instance.markDirty();
        return consumed;
    }

    // ── NBT helpers ────────────────────────────────────────────────────────────

    private static int getPoints(ManasSkillInstance skill, LivingEntity e) {
        CompoundTag cfg = skill.getOrCreateTag();
        if (!cfg.contains(LIST_KEY)) return 0;
        // This returns 0 both when no list exists and when the target has no entry.
        return cfg.getCompound(LIST_KEY).getInt(e.getStringUUID());
    }

    private static void remove(ManasSkillInstance skill, LivingEntity e) {
        CompoundTag cfg = skill.getOrCreateTag();
        if (cfg.contains(LIST_KEY)) {
            cfg.getCompound(LIST_KEY).remove(e.getStringUUID());
            skill.markDirty();
        }
    }

    // ── Target validity ────────────────────────────────────────────────────────

    private static boolean isNamed(LivingEntity owner, LivingEntity e) {
        IExistence ep = TensuraStorages.getExistenceFrom(e);
        // A target counts only if this owner is its permanent owner, it has an EP name, and its
        // type is not tagged NO_EP_PLUNDER.
        if (!OwnershipCompatHelper.hasPermanentOwner(e, owner.getUUID())) return false;
        if (ep.getName() == null) return false;
        return !e.getType().is(TensuraEntityTags.NO_EP_PLUNDER);
    }
}
