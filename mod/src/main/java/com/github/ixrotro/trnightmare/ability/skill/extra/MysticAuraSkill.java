/*
 * Grants a mystic aura effect and lets the holder weave learned spells as Mystic Arts, so damage
 * code can ask whether a hit counts as mystic. Mode 0 handles the aura itself: presses give a
 * timed effect, and once mastered the skill can be toggled, after which onTick keeps the effect
 * alive while energy lasts. Mode 1 edits a list of spell ids and a caret id kept in the skill
 * instance's tag. isMysticArt and isMystic read that same tag and the attacker's toggle, mastery
 * and effect, so what pressArt writes is what they see.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MysticAuraSkill extends Skill {
    /**
     * Config section read when the class loads; the costs, the unmastered duration and the
     * required magic and battlewill counts all come from here.
     */
    public static NightmareExtraSkillConfig.MysticAura CONFIG =
            ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).MysticAura;

    /**
     * Mode indices shared by nextMode, getModeName, getMagiculeCost and onPressed; getModes
     * reports exactly two.
     */
    public static final int MODE_MYSTIC = 0;
    public static final int MODE_MYSTIC_ART = 1;

    /** ListTag of StringTag holding woven spell ids. */
    private static final String TAG_ARTS = "trnightmare_mystic_arts";
    /** String id of the spell currently under the caret. */
    private static final String TAG_CURSOR = "trnightmare_mystic_art_cursor";

    public MysticAuraSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling opens only after mastery; before that the aura comes from timed presses in mode
        // 0.
        return instance.isMastered(entity);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/mystic_aura.png");
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks run while toggled or while the effect is present, so a pressed aura on an
        // unmastered holder still reaches onTick.
        return instance.isToggled() || entity.hasEffect(NightmareMobEffects.MYSTIC_AURA);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Untoggled with the effect: each tick adds a mastery point and nothing is charged, so
        // wearing the pressed aura is how mastery is earned.
        if (!instance.isToggled()) {
            instance.addMasteryPoint(entity);
            return;
        }
        // On running out, the player is told and the toggle is cleared; the remaining effect then
        // ends within its 120 ticks.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_MYSTIC)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off",
                        instance.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
            }
            instance.setToggled(false);
            return;
        }
        // Re-adding a 120-tick effect each tick keeps it from expiring while toggled; the three
        // false flags give it no ambient flag, no particles and no icon.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.MYSTIC_AURA, 120, 0, false, false, false));
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Already learned means it is never offered again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        // Only mastered skills count, and both thresholds must hold: with requiredMagics 3 and
        // requiredBattlewills 2, three mastered magics and one mastered battlewill return false.
        int magics = 0;
        int battlewills = 0;
        for (var skill : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (skill.getSkill() instanceof Magic && skill.isMastered(entity)) magics++;
            if (skill.getSkill() instanceof Battlewill && skill.isMastered(entity)) battlewills++;
        }
        return magics >= CONFIG.requiredMagics && battlewills >= CONFIG.requiredBattlewills;
    }

    public double learningCost() { return 1000; }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With only two modes the direction is irrelevant; every call flips between them.
        return mode == MODE_MYSTIC ? MODE_MYSTIC_ART : MODE_MYSTIC;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(mode == MODE_MYSTIC_ART
                ? "trnightmare.skill.mode.mystic_aura.art"
                : "trnightmare.skill.mode.mystic_aura.mystic");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Weaving arts is free; only the aura mode costs CONFIG.mpCost.
        return mode == MODE_MYSTIC_ART ? 0 : CONFIG.mpCost;
    }

    /** True if this hit was dealt by a spell the attacker has woven as a Mystic Art. */
    public static boolean isMysticArt(DamageSource source) {
        // Only Tensura damage sources from a living attacker with a Magic ability instance can
        // qualify.
        if (!(source instanceof TensuraDamageSource tds)) return false;
        if (!(source.getEntity() instanceof LivingEntity attacker)) return false;
        ManasSkillInstance spell = tds.tensura$getAbilityInstance();
        if (spell == null || !(spell.getSkill() instanceof Magic)) return false;
        // StringTag compares by value, so this matches the entries pressArt stored for the same
        // spell id.
        StringTag id = StringTag.valueOf(spell.getSkillId().toString());
        // An attacker without Mystic Aura gives false through orElse.
        return SkillAPI.getSkillsFrom(attacker).getSkill(ExtraSkills.MYSTIC_AURA.get())
                .map(aura -> aura.getOrCreateTag().getList(TAG_ARTS, Tag.TAG_STRING).contains(id))
                .orElse(false);
    }

    /**
     * True for a source flagged as mystic (see {@link NightmareDamageSource#nightmare$isMystic()}),
     * a Mystic Art hit, or a hit from an attacker whose Mystic Aura is toggled on, or active while mastered.
     */
    public static boolean isMystic(DamageSource source) {
        // Checked in order and the first hit wins: an explicit mystic flag, then a woven art, then
        // the attacker's aura state.
        if (source instanceof NightmareDamageSource nds && nds.nightmare$isMystic()) return true;
        if (isMysticArt(source)) return true;
        // A toggled aura alone counts; the effect alone counts only when the skill is also
        // mastered, so a pressed aura on an unmastered holder does not make hits mystic.
        return source.getEntity() instanceof LivingEntity attacker
                && (SkillUtils.isSkillToggled(attacker, ExtraSkills.MYSTIC_AURA.get())
                || (attacker.hasEffect(NightmareMobEffects.MYSTIC_AURA) && SkillUtils.isSkillMastered(attacker, ExtraSkills.MYSTIC_AURA.get())));
    }

    /**
     * Weave/unweave flow: plain press steps the caret through the player's learned spells,
     * sneak+press weaves/unweaves the spell under the caret.
     */
    private static void pressArt(ManasSkillInstance instance, Player player) {
        // Learned Magic skills with mastery below zero are left out; sorting by id keeps the caret
        // order stable between presses.
        List<ManasSkillInstance> spells = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(skill -> skill.getSkill() instanceof Magic && skill.getMastery() >= 0)
                .sorted(Comparator.comparing(skill -> skill.getSkillId().toString()))
                .toList();
        if (spells.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.mystic_aura.art_none")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // A missing caret reads as an empty string, so index stays -1 on first use or when the
        // caret's spell no longer qualifies.
        String cursor = tag.getString(TAG_CURSOR);
        int index = -1;
        for (int i = 0; i < spells.size(); i++) {
            if (spells.get(i).getSkillId().toString().equals(cursor)) {
                index = i;
                break;
            }
        }
        // Read before the branch: sneak edits this list, a plain press only checks it.
        ListTag arts = tag.getList(TAG_ARTS, Tag.TAG_STRING);
        if (player.isShiftKeyDown()) {
            // With no caret match, a sneak press acts on the first spell.
            ManasSkillInstance spell = spells.get(Math.max(index, 0));
            StringTag id = StringTag.valueOf(spell.getSkillId().toString());
            // remove reports whether the id was present, which makes this a toggle: with arts
            // ["a"] and caret "a", "a" is removed, woven is true and the low 0.5 pitch plays.
            boolean woven = arts.remove(id);
            if (!woven) arts.add(id);
            // getList hands back a new detached list when the key is absent, so it must be put
            // back for a first weave to be kept.
            tag.put(TAG_ARTS, arts);
            // The caret is pinned to the spell just changed, so the next plain press continues
            // from it.
            tag.putString(TAG_CURSOR, id.getAsString());
            instance.markDirty();
            player.displayClientMessage(Component.translatable(
                            woven ? "trnightmare.skill.mystic_aura.art_off" : "trnightmare.skill.mystic_aura.art_on",
                            spell.getDisplayName())
                    .withStyle(woven ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE), true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1F, woven ? 0.5F : 1.4F);
            return;
        }
        // Steps the caret with wrap-around: index -1 goes to 0, and with three spells index 2 goes
        // back to 0.
        ManasSkillInstance spell = spells.get((index + 1) % spells.size());
        StringTag id = StringTag.valueOf(spell.getSkillId().toString());
        tag.putString(TAG_CURSOR, id.getAsString());
        instance.markDirty();
        boolean woven = arts.contains(id);
        player.displayClientMessage(Component.translatable(
                        woven ? "trnightmare.skill.mystic_aura.art_selected_woven" : "trnightmare.skill.mystic_aura.art_selected",
                        spell.getDisplayName())
                .withStyle(woven ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE), true);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Art editing happens only for players on the server, and returns before any aura logic.
        if (mode == MODE_MYSTIC_ART) {
            if (entity instanceof Player player && !entity.level().isClientSide())
                pressArt(instance, player);
            return;
        }

        // Without the effect, a press that has energy grants durationUnmastered seconds of aura
        // (30 becomes 600 ticks) and sets a mode 0 cooldown of 10; with the effect, a press ends
        // it early.
        if (!entity.hasEffect(NightmareMobEffects.MYSTIC_AURA)) {
            if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_MYSTIC)) return;
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.MYSTIC_AURA,
                    CONFIG.durationUnmastered * 20, 0, false, false, false));
            instance.setCoolDown(10, MODE_MYSTIC);
        } else {
            entity.removeEffect(NightmareMobEffects.MYSTIC_AURA);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.5F);
        }
    }
}
