/*
 * A unique skill with four cycling modes that hands key presses, holds, releases, ticks and
 * incoming damage to KarmaCombat, passing a Kit built from its own mode numbers. On the server,
 * upgrade ownership comes from RacialProgressionService across this skill's tree and MaatSkill's
 * tree. Every 20 ticks that ownership is packed into a bitmask in the instance tag, so has() can
 * answer on the client from the mask alone. Pressing in mode 0, or with shift held, swaps; the
 * other modes attack, with soul and slam continuing while held and finishing on release.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.AntiSkillPierce;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MaatSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.KarmaConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class KarmaSkill extends Skill implements EveryTickSkill {

    public static final int MODE_MODE = 0;
    public static final int MODE_BLASTER = 1;
    public static final int MODE_SOUL = 2;
    public static final int MODE_SLAM = 3;
    /**
     * Must equal the number of mode constants above, since getModes reports it and nextMode wraps
     * around it.
     */
    private static final int MODES = 4;

    @Override
    protected boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The inherited status check runs inside AntiSkillPierce.ignoringAntiSkill for this
        // entity, and its result is returned unchanged.
        return AntiSkillPierce.ignoringAntiSkill(entity,
                () -> super.isAffectedByStatus(instance, entity, mode));
    }

    public static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare", "karma");

    private static final String TAG_UPGRADES = "KarmaUpgrades";

    /**
     * Each constant names a progression node in one of two trees; its ordinal fixes its bit in the
     * synced mask, so reordering or inserting constants changes the meaning of masks already
     * stored in tags.
     */
    public enum Upgrade {
        BLASTER_CHOIR(TREE, "blaster_choir"),
        BIG_BLASTER(TREE, "big_blaster"),
        BONE_RAIN(TREE, "bone_rain"),
        QUICK_DRAW(TREE, "quick_draw"),
        FIFTH_SLAM(TREE, "fifth_slam"),
        HEAVY_SLAM(TREE, "heavy_slam"),
        SIDESTEP(TREE, "sidestep"),
        QUICK_SWAP(TREE, "quick_swap"),
        MEGALOVANIA(TREE, "megalovania"),
        COLOURED_BONES(MaatSkill.TREE, "blue_orange_bones"),
        BONE_CAGE(MaatSkill.TREE, "bone_cage"),
        LINE_SWEEP(MaatSkill.TREE, "line_sweep"),
        CROSSFIRE(MaatSkill.TREE, "crossfire"),
        WALL_SLAM(MaatSkill.TREE, "wall_slam"),
        GRAVITY_FIELD(MaatSkill.TREE, "heavy_gravity_field"),
        SHORTCUT(MaatSkill.TREE, "shortcut"),
        SHORTCUT_CHAIN(MaatSkill.TREE, "shortcut_chain"),
        KARMIC_RETRIBUTION(MaatSkill.TREE, "karmic_retribution"),
        KR_OVERDOSE(MaatSkill.TREE, "kr_overdose"),
        JUDGEMENT_HALL(MaatSkill.TREE, "judgement_hall");

        private final ResourceLocation tree;
        private final String node;

        Upgrade(ResourceLocation tree, String node) {
            this.tree = tree;
            this.node = node;
        }

        public String node() {
            return node;
        }

        /**
         * For example, BONE_RAIN has ordinal 2 and so bit 4; an int holds distinct bits only for
         * ordinals 0 to 31.
         */
        private int bit() {
            return 1 << ordinal();
        }
    }

    public KarmaSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Non-players never have upgrades. The server asks the progression service directly, while the
     * client reads the mask as of the last syncUpgrades call.
     */
    public static boolean has(LivingEntity entity, ManasSkillInstance instance, Upgrade upgrade) {
        if (!(entity instanceof Player player)) return false;
        if (entity.level().isClientSide()) {
            return (instance.getOrCreateTag().getInt(TAG_UPGRADES) & upgrade.bit()) != 0;
        }
        return RacialProgressionService.owns(player, upgrade.tree, upgrade.node);
    }

    public static void syncUpgrades(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player) || entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The mask is rebuilt from zero each call, so a node no longer owned clears its bit;
        // owning only BLASTER_CHOIR and QUICK_DRAW gives 1 | 8 = 9.
        int mask = 0;
        for (Upgrade upgrade : Upgrade.values()) {
            if (RacialProgressionService.owns(player, upgrade.tree, upgrade.node)) {
                mask |= upgrade.bit();
            }
        }
        // Writing and marking dirty only on change keeps an unchanged mask from being flagged
        // again every second.
        if (tag.getInt(TAG_UPGRADES) != mask) {
            tag.putInt(TAG_UPGRADES, mask);
            instance.markDirty();
        }
    }

    public KarmaCombat.Kit kit() {
        // A new Kit is built on every call, carrying this skill, its blaster, soul and slam mode
        // numbers, and a false flag.
        return new KarmaCombat.Kit(this, MODE_BLASTER, MODE_SOUL, MODE_SLAM, false);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/unused/karma.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps reverse stepping in range: from mode 0 it gives 3 rather than -1, and
        // forward from 3 gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MODE -> "karma.mode";
            case MODE_BLASTER -> "karma.blaster";
            case MODE_SOUL -> "karma.soul_attack";
            case MODE_SLAM -> "karma.slam";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode costs no magicules to use; only acquiring the skill has a configured cost.
        return 0;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return KarmaConfig.get().magiculeAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 1200;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        KarmaCombat.protect(instance);
        // protect always runs on the server, but gravity is granted only when mastery is
        // non-negative and the skill is not temporary.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) KarmaCombat.grantGravity(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only non-player holders are driven into tickEveryTick from here; for players this method
        // does nothing.
        if (!(entity instanceof net.minecraft.world.entity.player.Player)) tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        // At 20 ticks per second this syncs once a second, for example on tick 40 but not on tick
        // 41.
        if (entity.tickCount % 20 == 0) syncUpgrades(instance, entity);
        KarmaCombat.tick(kit(), instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        KarmaCombat.forget(instance, entity);
    }


    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        // Shift overrides the selected mode, so a shift-press while in slam mode swaps instead of
        // slamming.
        if (entity.isShiftKeyDown() || mode == MODE_MODE) {
            KarmaCombat.swap(kit(), instance, entity);
            return;
        }
        switch (mode) {
            case MODE_BLASTER -> KarmaCombat.blaster(kit(), instance, entity);
            case MODE_SOUL -> KarmaCombat.soulPress(kit(), instance, entity);
            case MODE_SLAM -> KarmaCombat.slamPress(kit(), instance, entity);
            default -> { }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only soul and slam have hold behaviour. The client keeps the hold going, while the
        // server's answer comes from holdBeat or slamBeat.
        if (mode != MODE_SOUL && mode != MODE_SLAM) return false;
        if (entity.level().isClientSide()) return true;
        return mode == MODE_SOUL ? KarmaCombat.holdBeat(instance, entity)
                : KarmaCombat.slamBeat(instance, entity);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode == MODE_SOUL) KarmaCombat.releaseHold(kit(), instance, entity);
        else if (mode == MODE_SLAM) KarmaCombat.releaseSlam(kit(), instance, entity);
    }


    /**
     * Always returns true; any change to the damage is made by KarmaCombat.takenDamage through the
     * Changeable amount.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return true;
        KarmaCombat.takenDamage(kit(), instance, entity, source, amount);
        return true;
    }


    /**
     * The true flag shows the text on the player's action bar; non-player entities get nothing.
     */
    public static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }
}
