package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Base for Manas companion skills linked to a base skill. Concrete skills supply their ego id, the base skill ids, an optional
 * passive ({@link #tickBonus}) and optional absorption of their own keys ({@link #mergeLegacyPools}). Companions without their own
 * kit ({@link #hasOwnKit}) merge their data, mastery and hotbar slots into the base skill once.
 */
public abstract class ManasCompanionSkill extends Skill {

    /** Set once the companion's data has been migrated; migration never runs again afterwards. */
    private static final String TAG_MIGRATED = "trnightmare_manas_companion_migrated";

    /** Keys that stay on the companion and are never merged into the base skill. */
    private static final Set<String> UNMERGED_TAGS = Set.of(
            TAG_MIGRATED, "name", "NoMagiculeCost", "EgoKilled", "Personality", "Michaeled",
            "trnightmare_wise_manas_source", "trnightmare_wise_idle_work_cd");
    /**
     * The companion's own name key. The merge skips it so it stays on the companion.
     */
    private static final String SELF_SKILL_NAME = "trnightmare_manas_skill_name";

    protected ManasCompanionSkill() {
        super(Skill.SkillType.EXTRA);
    }

    /** This companion's ego id (eligibility gate). */
    protected abstract ResourceLocation egoId();

    /** Base skill ids; the first one also provides the skill icon. */
    protected abstract ResourceLocation[] baseSkillIds();

    /** Whether the companion has its own slottable kit. Gates {@code canBeSlotted} and whether its data is merged into the base. */
    protected boolean hasOwnKit() { return false; }

    /** This companion's passive bonus, invoked by {@link #onTick} while the bonus is active. */
    protected void tickBonus(ManasSkillInstance instance, LivingEntity entity, ManasSkillInstance base) {}

    /** Companion-specific absorption into the base, run before the generic key merge. */
    protected void mergeLegacyPools(CompoundTag companionTag, ManasSkillInstance base) {}

    /** The linked base skill instance (first id that exists and is held), or {@code null}. */
    public @Nullable ManasSkillInstance baseInstance(LivingEntity entity) {
        // A null entity yields no base instead of failing on the skill lookup.
        if (entity == null) return null;
        for (ResourceLocation id : baseSkillIds()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // Ids missing from the registry are skipped. Array order sets priority, so the first
            // held base wins.
            if (skill == null) continue;
            ManasSkillInstance base = SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
            if (base != null) return base;
        }
        return null;
    }

    /** Whether the companion's bonus is active; false if the base skill is absent. */
    public boolean isBonusActive(LivingEntity entity) { return isBonusActive(entity, baseInstance(entity)); }

    /** Gate against a base resolved by the caller. */
    protected boolean isBonusActive(LivingEntity entity, @Nullable ManasSkillInstance base) {
        if (base == null) return false;
        // active while the base is toggled on, or while a Tensura base skill sits in a slot
        return base.isToggled()
                || base.getSkill() instanceof TensuraSkill s && s.isInSlot(entity, base);
    }

    /** The base skill this companion is linked to; falls back to the first base id when none is held. */
    public ResourceLocation getLinkedUltimateSkillId(@Nullable LivingEntity entity) {
        ManasSkillInstance base = baseInstance(entity);
        // Relies on baseSkillIds() being non-empty. An empty array throws here, in getSkillIcon,
        // and nowhere else.
        return base != null ? base.getSkillId() : baseSkillIds()[0];
    }

    @Override public ResourceLocation getSkillIcon() {
        // The icon always comes from the first base id, even when a later base is the one held.
        ManasSkill base = SkillAPI.getSkillRegistry().get(baseSkillIds()[0]);
        return base instanceof Skill skill ? skill.getSkillIcon() : super.getSkillIcon();
    }

    // companions are never acquired through mastery or EP and can't be toggled
    @Override public int getAcquirementMastery(LivingEntity entity) { return 0; }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0D; }
    @Override public boolean checkAcquiringRequirement(Player entity, double newEP) { return false; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    @Override public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Companions without their own kit can never be placed in a slot.
        return hasOwnKit() && super.canBeSlotted(instance, entity, mode);
    }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return ManasSkillEligibilityHelper.isEligibleForAny(entity, egoId(), baseSkillIds())
                && super.canLearnSkill(instance, entity);
    }

    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // learning without eligibility stops here
        if (!ManasSkillEligibilityHelper.ensureEligibilityForAny(instance, entity, egoId(), baseSkillIds())) return;
        super.onLearnSkill(instance, entity);
    }

    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Migration and bonus run only on the server, and eligibility is rechecked every tick.
        if (entity.level().isClientSide()) return;
        if (!ManasSkillEligibilityHelper.ensureEligibilityForAny(instance, entity, egoId(), baseSkillIds())) return;
        // one-time migration into the base once it is present
        migrateLegacyData(instance, entity);
        // The base is resolved after migration and shared by the gate and the bonus, so both see
        // the same instance.
        ManasSkillInstance base = baseInstance(entity);
        if (isBonusActive(entity, base)) tickBonus(instance, entity, base);
    }

    /** One-time migration: while the base skill is present, companions without their own kit move their data and mastery into the
     * base; the companion is then marked as migrated and synced. */
    public void migrateLegacyData(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Once the flag is set, this returns before any base lookup.
        if (tag.getBoolean(TAG_MIGRATED)) return;
        ManasSkillInstance base = baseInstance(entity);
        if (base == null) return; // base absent: retry on a later tick
        // Companions with their own kit are only flagged, so their data stays where it is.
        if (!hasOwnKit()) mergeIntoBase(instance, entity, base);
        // The flag is set only after merging, so a tick without a base leaves migration pending.
        tag.putBoolean(TAG_MIGRATED, true);
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
        TensuraSkillCompat.sync(entity);
    }

    private void mergeIntoBase(ManasSkillInstance instance, LivingEntity entity, ManasSkillInstance base) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag baseTag = base.getOrCreateTag();
        mergeLegacyPools(tag, base); // companion-specific absorption first
        // generic merge: every other key moves to the base — keep-max on numeric conflicts, copy when missing, then clear the
        // companion copy. Companion-owned keys (UNMERGED_TAGS), the skill name and the no-plunder flag stay put.
        for (String key : new ArrayList<>(tag.getAllKeys())) {
            if (UNMERGED_TAGS.contains(key) || SELF_SKILL_NAME.equals(key)
                    || "no_plundering".equals(key)) continue;
            Tag theirs = tag.get(key);
            Tag ours = baseTag.get(key);
            // Copied so the base never shares a tag object with the companion.
            if (ours == null) baseTag.put(key, theirs.copy());
            else if (theirs instanceof NumericTag tn && ours instanceof NumericTag on
                    && tn.getAsDouble() > on.getAsDouble()) baseTag.put(key, theirs.copy());
            tag.remove(key);
        }
        // Mastery moves only if higher and is clamped to the base maximum. Companion 120, base 40,
        // max 100 gives 100. The companion is reset to 0 either way.
        if (instance.getMastery() > base.getMastery()) base.setMastery(Math.min(instance.getMastery(), base.getMaxMastery()));
        instance.setMastery(0);
        // a toggled companion is switched off; the base gets the toggle-off call if it isn't toggled itself
        if (instance.isToggled()) {
            instance.setToggled(false);
            if (!base.isToggled() && base.getSkill() instanceof TensuraSkill ts) ts.onToggleOff(base, entity);
        }
        base.markDirty();
        // Hotbar slots move after the data merge, once the base is marked dirty.
        moveHotbarSlotsToBase(entity, base);
    }

    /** Hotbar slots holding this companion move to the base skill (same mode) in every preset, unless the mode doesn't exist on the
     * base or the base already holds that mode there. */
    private void moveHotbarSlotsToBase(LivingEntity entity, ManasSkillInstance base) {
        // Only players have ability presets to rewrite.
        if (!(entity instanceof Player)) return;
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        int baseModes = base.getModes();
        for (int p = 0; p < ability.getPresets().size(); p++) {
            List<AbilitySlot> slots = ability.getAbilitySlots(p);
            for (int i = 0; i < slots.size(); i++) {
                AbilitySlot slot = slots.get(i);
                if (slot.getSkill() != this) continue;
                int mode = slot.getMode();
                // Modes the base lacks are skipped. A mode the base already holds in preset p is
                // also skipped, so the base is never slotted twice there.
                if (mode >= baseModes || ability.isAbilityInActivePreset(p, base.getSkill(), mode)) continue;
                ability.setAbilitySlot(p, i, base.getSkill(), mode);
            }
        }
        ability.removeSkillFromPresets(this); // clears any slots of this skill that remain
        ability.markDirty();
    }

}
