/*
 * Saturn is an ultimate skill whose learning and automatic evolution from Reflector are gated by
 * config, gamerules and other held ultimates, and whose behaviour is split across four modes.
 * Hammer mode flips a flag or cycles a type stored in the instance tag, and ball mode fires
 * SaturnCore.karmaBall on a press outside cooldown. Counter mode stamps the game time into the tag
 * on each held tick, and tickEveryTick reads that stamp to add or remove a zero-speed movement
 * modifier. Tribulation mode fires SaturnCore.tribulation at a configured interval while held, and
 * onRelease clears the stamps both held modes rely on. Learning and ticking add the companion
 * remembrance skill when it is missing, while forgetting removes it and the root.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.saturn;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Saturn, an Ultimate evolved from Reflector, with four modes:
 * karmatic hammer, echo counter, karma ball and karmatic tribulation. */
public class SaturnSkill extends UltimateSkill implements EveryTickSkill {

    /**
     * These indices also index MODE_KEYS, so MODES must equal that array's length; getModeId and
     * getModeName check bounds against MODES before indexing.
     */
    public static final int MODE_HAMMER = 0;
    public static final int MODE_COUNTER = 1;
    public static final int MODE_BALL = 2;
    public static final int MODE_TRIBULATION = 3;
    public static final int MODES = 4;

    private static final String[] MODE_KEYS = new String[]{
            "karmatic_hammer", "echo_counter", "karma_ball", "karmatic_tribulation"};

    /**
     * The fixed id lets the movement modifier be detected, added only once and removed by id.
     */
    private static final ResourceLocation ROOT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "saturn_counter_root");
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/saturn.png");

    public SaturnSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public static NightmareUltSkillConfig.Saturn cfg() {
        return SaturnCore.cfg();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /** Checked in order:
     * 1. Config
     * 2. Gamerule
     * 3. Check for other ultimate skill*/
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!cfg().enableUltimateEvolution)
            return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        // An instance with negative mastery skips the other-ultimate check; otherwise learning is
        // refused while the entity holds another ultimate.
        return instance.getMastery() < 0D || !UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.SATURN.getId());
    }

    /** Automatic evolution from Reflector to Saturn.
     *
     * Checked in order:
     * 1. Auto evolution gamerule
     * 2. Nightmare ultimates gamerule
     * 3. Config
     * 4. Evolution condition present
     * 5. Do you already have it?
     * 6. Check if you have Reflector fully*/
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))
            return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        if (!cfg().enableUltimateEvolution)
            return false;
        // With no REFLECTOR_TO_SATURN condition there is nothing to evaluate, so evolution is
        // refused.
        if (EvolutionConditions.REFLECTOR_TO_SATURN == null)
            return false;
        // An entity that already has Saturn is never evolved into it again.
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent())
            return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.REFLECTOR.get()))
            return false;
        // From here the result depends on whether the evolution attempt succeeds.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.SATURN.get(),
                EvolutionConditions.REFLECTOR_TO_SATURN,
                Component.translatable("trnightmare.evolution.saturn").withStyle(ChatFormatting.GOLD),
                UniqueSkills.REFLECTOR.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling follows the same non-negative mastery gate used for learning and ticking.
        return instance.getMastery() >= 0D;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps in both directions: mode 3 forward gives 4 mod 4 = 0, and mode 0 in
        // reverse gives floorMod(-1, 4) = 3, where plain % would give -1.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes outside 0 to 3 fall back to the parent instead of indexing past MODE_KEYS.
        return mode >= 0 && mode < MODES ? "saturn." + MODE_KEYS[mode] : super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return mode >= 0 && mode < MODES
                ? Component.translatable("trnightmare.skill.mode.saturn." + MODE_KEYS[mode])
                : super.getModeName(instance, mode);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Counter is the only one of the four modes not allowed to ignore cooldown.
        return mode == MODE_HAMMER || mode == MODE_BALL || mode == MODE_TRIBULATION;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 1200 ticks is one minute at the standard 20 ticks per second.
        return 1200;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No mode charges magicules or aura through these cost hooks.
        return 0D;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0D;
    }

    /** Learning Saturn grants the remembrance kit. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Kit changes happen only on the server, and only for non-negative mastery.
        if (!entity.level().isClientSide() && instance.getMastery() >= 0D)
            grantKit(entity);
    }

    /** Forgetting Saturn releases the root and takes the kit with it. */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Dropping the root first keeps a holder who forgets Saturn mid-counter from staying at
        // zero speed.
        release(entity);
        // The isBound check keeps get() from being called on an unregistered holder.
        if (!entity.level().isClientSide() && ExtraSkills.SATURN_REMEMBRANCE.isBound())
            SkillAPI.getSkillsFrom(entity).forgetSkill((ManasSkill) ExtraSkills.SATURN_REMEMBRANCE.get());
    }

    /** Re-grants the kit whenever it has gone missing. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // This runs every tick, but grantKit returns early once the kit is present, so the kit is
        // re-learned only after it goes missing.
        if (!entity.level().isClientSide() && instance.getMastery() >= 0D)
            grantKit(entity);
    }

    /**
     * Learns the remembrance skill at mastery 0 and marks storage dirty only when learnSkill
     * reports success.
     */
    private static void grantKit(LivingEntity entity) {
        if (!ExtraSkills.SATURN_REMEMBRANCE.isBound())
            return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // The presence check makes repeated calls add nothing.
        if (storage.getSkill((ManasSkill) ExtraSkills.SATURN_REMEMBRANCE.get()).isPresent())
            return;
        var remembrance = ExtraSkills.SATURN_REMEMBRANCE.get().createDefaultInstance();
        remembrance.setMastery(0D);
        if (storage.learnSkill(remembrance))
            storage.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Press effects run only on the server; counter and tribulation act through onHeld
        // instead.
        if (entity.level().isClientSide())
            return;
        if (mode == MODE_HAMMER) {
            pressHammer(instance, entity);
        } else if (mode == MODE_BALL && !instance.onCoolDown(mode)) {
            SaturnCore.karmaBall(instance, entity);
            instance.addMasteryPoint(entity);
        }
    }

    /** Shift cycles the hammer type, a plain press toggles the hammer. */
    private static void pressHammer(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (entity.isShiftKeyDown()) {
            // The type wraps past the last key: with N type keys, type N-1 becomes 0.
            int next = Math.floorMod(SaturnCore.type(instance) + 1, SaturnCore.TYPE_KEYS.length);
            tag.putInt("SaturnType", next);
            instance.markDirty();
            message(entity, Component.translatable("trnightmare.skill.saturn.type",
                    Component.translatable("trnightmare.skill.saturn.type." + SaturnCore.TYPE_KEYS[next])));
            return;
        }

        // The current flag is read through SaturnCore.hammer and its inverse is stored under
        // SaturnHammer.
        boolean on = !SaturnCore.hammer(instance);
        tag.putBoolean("SaturnHammer", on);
        instance.markDirty();
        message(entity, Component.translatable(on
                ? "trnightmare.skill.saturn.hammer.on"
                : "trnightmare.skill.saturn.hammer.off"));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold continues without acting; the server does the work.
        if (entity.level().isClientSide())
            return true;
        long now = entity.level().getGameTime();

        if (mode == MODE_COUNTER) {
            // Marks the counter as held this tick; tickEveryTick roots the holder from it.
            instance.getOrCreateTag().putLong("SaturnCounterHeld", now);
            return true;
        }

        if (mode == MODE_TRIBULATION) {
            // Fires once per configured interval while held.
            long last = instance.getOrCreateTag().getLong("SaturnTribulation");
            // Fires on the first held tick (stamp 0), once the interval passes, or if game time is
            // below the stamp. With tribulationSeconds 5 the interval is 100 ticks, so a stamp of
            // 1000 fires again at 1100; Math.max keeps a zero or negative setting at 20 ticks.
            if (last == 0L || now - last >= Math.max(1, cfg().tribulationSeconds) * 20L || now < last) {
                instance.getOrCreateTag().putLong("SaturnTribulation", now);
                SaturnCore.tribulation(instance, entity);
                instance.addMasteryPoint(entity);
            }
            return true;
        }

        // Hammer and ball modes have no held behaviour.
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide())
            return;

        if (mode == MODE_COUNTER) {
            // Zeroing the stamp ends the root at once instead of after the three-tick window.
            instance.getOrCreateTag().putLong("SaturnCounterHeld", 0L);
            unroot(entity);
        } else if (mode == MODE_TRIBULATION) {
            // Resetting to 0 makes the next hold fire on its first tick.
            instance.getOrCreateTag().putLong("SaturnTribulation", 0L);
        }
    }

    /** Roots the holder while the counter is held and Saturn is not mastered. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide())
            return;
        // Holding means a non-zero stamp at most three ticks old: a stamp at 500 counts through
        // 503 and lapses at 504. The zero test stops a cleared stamp from counting while game time
        // is still three or less.
        boolean holding = entity.level().getGameTime() - instance.getOrCreateTag().getLong("SaturnCounterHeld") <= 3
                && instance.getOrCreateTag().getLong("SaturnCounterHeld") != 0L;
        // Once Saturn is mastered, holding the counter no longer roots.
        if (holding && !instance.isMastered(entity)) {
            AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
            // ADD_MULTIPLIED_TOTAL with -1 multiplies final speed by 1 + (-1) = 0, and the
            // getModifier check prevents adding a second modifier with the same id.
            if (speed != null && speed.getModifier(ROOT) == null)
                speed.addTransientModifier(new AttributeModifier(ROOT, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            unroot(entity);
        }
    }

    /**
     * Reports whether the counter root modifier is currently on the entity.
     */
    public static boolean rooted(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        return speed != null && speed.getModifier(ROOT) != null;
    }

    private static void unroot(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        // Removal happens only when the modifier is present.
        if (speed != null && speed.getModifier(ROOT) != null)
            speed.removeModifier(ROOT);
    }

    private static void release(LivingEntity entity) {
        unroot(entity);
    }

    private static void message(LivingEntity entity, Component text) {
        // Non-players receive nothing; the gold text goes to the action bar.
        if (entity instanceof Player player)
            player.displayClientMessage(text.copy().withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * The power value is passed into the translatable message as its argument.
     */
    public static void powerMessage(LivingEntity entity, int power) {
        message(entity, Component.translatable("trnightmare.skill.saturn.power", power));
    }
}
