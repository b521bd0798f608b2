/*
 * Implements the Gomu Gomu devil fruit as one skill with eleven modes, each an index into moves()
 * that matches the mode constants. unlocked() gates both mode cycling in nextMode() and casting in
 * ready(), and onPressed() compares unlock bitmasks taken before and after the base press handling
 * to announce newly opened modes. Gear Second, Fourth and Fifth are toggles with their own state
 * bits; syncPower() turns the active gears into attribute modifiers and damageBonus() turns them
 * into a multiplier. use() plays each move, mostly scheduling its damage a few ticks later with a
 * fresh alive check. The final nika flag unlocks every mode and is the only way to reach Gear
 * Fifth, Bajrang Gun and Toon Grab.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Gomu Gomu fruit. Eleven modes; most unlock with mastery, Gear Fourth needs full mastery
 * (and, if configured, Haki). The Nika form has every mode unlocked and adds Gear Fifth,
 * Bajrang Gun and Toon Grab. Red Hawk needs Gear Second or Gear Fifth active.
 * Values hang from {@link DevilFruitPowerConfig}.
 */
public class GomuGomuSkill extends DevilFruitSkill {

    /** Mode indexes, in the order they're registered. */
    public static final int
            PISTOL = 0,
            GATLING = 1,
            GEAR_SECOND = 2,
            GEAR_THIRD = 3,
            GEAR_FOURTH = 4,
            GEAR_FIFTH = 5,
            BAJRANG_GUN = 6,
            TOON_GRAB = 7,
            BAZOOKA = 8,
            RED_HAWK = 9,
            ELEPHANT_GUN = 10;

    /** The Haki tag gating Gear Fourth: knowing any skill with it counts. */
    private static final TagKey<ManasSkill> HAKI = TagKey.create(SkillAPI.getSkillRegistryKey(),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "gomu_haki"));

    // Fixed attribute modifier ids for the gears.
    private static final ResourceLocation G2_SPEED = rl("gear_second_speed"), G2_DAMAGE = rl("gear_second_damage"),
            G4_SCALE = rl("gear_fourth_scale"), G4_DAMAGE = rl("gear_fourth_damage"),
            G4_ARMOR = rl("gear_fourth_armor"), G4_JUMP = rl("gear_fourth_jump"),
            G5_SPEED = rl("gear_fifth_speed"), G5_DAMAGE = rl("gear_fifth_damage"),
            G5_JUMP = rl("gear_fifth_jump"), G5_FALL = rl("gear_fifth_fall"),
            G5_KNOCKBACK = rl("gear_fifth_knockback");

    // Bajrang Gun effect life and impact delay, in ticks.
    private static final int BAJRANG_LIFE = 34, BAJRANG_IMPACT = 14;

    /** Whether this is the awakened Nika form of the fruit. */
    private final boolean nika;

    /**
     * Builds the ordinary form, with nika set to false.
     */
    public GomuGomuSkill() {
        this(false);
    }

    /**
     * The flag is final, so one skill object stays the base form or the Nika form for its whole
     * life.
     */
    public GomuGomuSkill(boolean nika) {
        super(DevilFruit.GOMU_GOMU);
        this.nika = nika;
    }

    /** Whether this is the Nika form. */
    public boolean nika() {
        return nika;
    }

    /** Id of the Gear Fifth look. */
    public static final ResourceLocation GEAR_FIFTH_LOOK = ResourceLocation.fromNamespaceAndPath("trnightmare", "devil_fruit/gear_fifth");

    /** Whether the user is currently in Nika Gear Fifth. */
    public static boolean gearFifth(LivingEntity user) {
        // Static so callers holding only the entity can ask. It returns false when the user has no
        // Gomu Gomu instance, when that instance's skill is not a GomuGomuSkill, or when fifth()
        // is false.
        ManasSkillInstance instance = FruitArts.instance(user, DevilFruit.GOMU_GOMU);
        return instance != null && instance.getSkill() instanceof GomuGomuSkill gomu && gomu.fifth(instance);
    }

    /**
     * Keeps the modifier ids under one folder, e.g. rl("gear_second_speed") gives
     * trnightmare:gomu_gomu/gear_second_speed.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "gomu_gomu/" + path);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // Only the Nika form swaps the icon; the base form keeps the parent's icon.
        return nika
                ? ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/devil_fruit/nika.png")
                : super.getSkillIcon();
    }

    @Override
    protected String[] moves() {
        // The array order must match the index constants, because its length (11) bounds the loops
        // in unlockMask(), nextMode() and onPressed(), and its names build the lock and unlock
        // translation keys. A new array is built on every call.
        return new String[]{"pistol", "gatling", "gear_second", "gear_third", "gear_fourth", "gear_fifth", "bajrang_gun", "toon_grab", "bazooka", "red_hawk", "elephant_gun"};
    }

    /** How much of the skill's own mastery cap the user has reached, as a 0..1 fraction. */
    private static double masteryShare(ManasSkillInstance instance) {
        // Math.max(1, ...) keeps the division defined when the cap is zero or negative, and
        // negative mastery counts as 0. For example, mastery 50 with a cap of 200 gives 0.25.
        double max = Math.max(1, instance.getSkill().getMaxMastery());
        return Math.max(0, instance.getMastery()) / max;
    }

    public boolean unlocked(ManasSkillInstance instance, LivingEntity user, int mode) {
        // The Nika form has every move unlocked.
        if (nika) return true;
        // The thresholds are compared as fractions of the cap, and >= lets an exact match pass: a
        // Gatling threshold of 0.25 unlocks at a share of exactly 0.25.
        DevilFruitPowerConfig.General g = cfg().General;
        double share = masteryShare(instance);
        return switch (mode) {
            case PISTOL -> true;
            case GATLING -> share >= g.gomuGatlingMastery;
            case GEAR_SECOND -> share >= g.gomuGearSecondMastery;
            case GEAR_THIRD -> share >= g.gomuGearThirdMastery;
            // Gear Fourth ignores the share and asks isMastered() instead. The Haki check runs
            // only when the config flag is on.
            case GEAR_FOURTH -> instance.isMastered(user) && (!g.gomuGearFourthNeedsHaki || knowsHaki(user));
            case BAZOOKA -> share >= g.gomuBazookaMastery;
            case RED_HAWK -> share >= g.gomuRedHawkMastery;
            case ELEPHANT_GUN -> share >= g.gomuElephantGunMastery;
            // Gear Fifth, Bajrang Gun and Toon Grab land here, so the base form never unlocks
            // them; only the early nika return does.
            default -> false;
        };
    }

    /** Whether the user knows any skill carrying the Haki tag — the Gear Fourth requirement. */
    private static boolean knowsHaki(LivingEntity user) {
        // Walks every learned skill and returns on the first one carrying the tag. An empty list
        // gives false.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(user).getLearnedSkills())
            if (learned.is(HAKI)) return true;
        return false;
    }

    /** A bitmask of every mode currently unlocked, for newly-unlock detection. */
    private long unlockMask(ManasSkillInstance instance, LivingEntity user) {
        // Bit n is set when mode n is unlocked. For example, Pistol and Gatling alone give 0b11 =
        // 3. A long has room for all eleven modes.
        long mask = 0;
        for (int mode = 0; mode < moves().length; mode++)
            if (unlocked(instance, user, mode)) mask |= 1L << mode;
        return mask;
    }

    // Modes that haven't unlocked yet are skipped in both directions.
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Steps one mode at a time in the chosen direction and stops at the first unlocked one,
        // trying at most count steps. The last step lands back on the starting mode.
        int count = moves().length;
        int next = mode;
        for (int i = 0; i < count; i++) {
            // floorMod keeps the index in range when stepping back from 0: floorMod(-1, 11) = 10,
            // so reverse from Pistol wraps to Elephant Gun.
            next = Math.floorMod(next + (reverse ? -1 : 1), count);
            if (unlocked(instance, entity, next)) return next;
        }
        return PISTOL;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Snapshot what's unlocked before the press; anything newly unlocked by it gets announced.
        long before = entity.level().isClientSide() ? 0L : unlockMask(instance, entity);
        // The base press handling runs between the two snapshots, so any mode it causes to unlock
        // shows up as a bit set after but not before.
        super.onPressed(instance, entity, keyNumber, mode);
        // The Nika form starts fully unlocked, so there's nothing to announce.
        if (entity.level().isClientSide() || nika || !(entity instanceof Player player)) return;
        // after & ~before keeps only the new bits. For example, before 0b011 and after 0b111 give
        // 0b100, which announces Gear Second alone.
        long gained = unlockMask(instance, entity) & ~before;
        for (int next = 0; next < moves().length; next++) {
            if ((gained & (1L << next)) == 0) continue;
            // Sends one gold chat line per new mode, naming the mode through its own translation
            // key. The false argument puts it in chat rather than on the action bar.
            player.displayClientMessage(Component.translatable(
                    "trnightmare.devil_fruit.gomu.unlocked",
                    Component.translatable("trnightmare.skill.mode.devil_fruit.gomu_gomu." + moves()[next])
            ).withStyle(ChatFormatting.GOLD), false);
            // Passing null as the player sends the level-up chime to everyone nearby, the user
            // included. It plays once per new mode.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.4f);
        }
    }

    /** Each move's own numbers; Bajrang Gun and Toon Grab use the Nika sections. */
    private static DevilFruitPowerConfig.Move move(int mode) {
        // Pistol and the three gears fall to the default, so cost() and cooldown() read the Pistol
        // section for the gear modes too.
        DevilFruitPowerConfig config = cfg();
        return switch (mode) {
            case GATLING -> config.GomuGatling;
            case GEAR_THIRD -> config.GomuGearThird;
            case BAZOOKA -> config.GomuBazooka;
            case RED_HAWK -> config.GomuRedHawk;
            case ELEPHANT_GUN -> config.GomuElephantGun;
            case BAJRANG_GUN -> config.NikaBajrangGun;
            case TOON_GRAB -> config.NikaToonGrab;
            default -> config.GomuPistol;
        };
    }

    // ---- gears ----

    @Override
    protected boolean toggle(int mode) {
        // Only these three modes are toggles; every other mode is a one-shot move.
        return mode == GEAR_SECOND || mode == GEAR_FOURTH || mode == GEAR_FIFTH;
    }

    @Override
    protected DevilFruitPowerConfig.Toggle toggleCfg(int mode) {
        // Non-toggle modes get null.
        return switch (mode) {
            case GEAR_SECOND -> cfg().GomuGearSecond;
            case GEAR_FOURTH -> cfg().GomuGearFourth;
            case GEAR_FIFTH -> cfg().NikaGearFifth;
            default -> null;
        };
    }

    @Override
    protected long stateBit(int mode) {
        // Each gear has its own bit (1, 2, 64), so several gears can be held at once in one state
        // value. Non-toggle modes return 0.
        return switch (mode) {
            case GEAR_SECOND -> 1L;
            case GEAR_FOURTH -> 2L;
            case GEAR_FIFTH -> 64L;
            default -> 0L;
        };
    }

    @Override
    protected double cost(int mode) {
        // Read from move(), so it follows that method's mapping, including its default to Pistol.
        return move(mode).magiculeCost;
    }

    @Override
    protected int cooldown(int mode) {
        // Cooldown comes from the same section that cost() reads.
        return move(mode).cooldown;
    }

    /** Whether Gear Fifth is active; only the Nika form has it. */
    private boolean fifth(ManasSkillInstance instance) {
        // A set Gear Fifth bit on a base-form instance still counts as off here.
        return nika && active(instance, GEAR_FIFTH);
    }

    @Override
    public double damageBonus(ManasSkillInstance instance, LivingEntity user) {
        // Gear bonuses add up from 1. For example, a Gear Second bonus of 0.5 and a Gear Fourth
        // bonus of 0.3 give 1.8.
        double bonus = 1;
        if (active(instance, GEAR_SECOND)) bonus += cfg().GomuGearSecond.bonus;
        if (active(instance, GEAR_FOURTH)) bonus += cfg().GomuGearFourth.bonus;
        if (fifth(instance)) bonus += cfg().NikaGearFifth.bonus;
        return bonus;
    }

    @Override
    protected void syncPower(LivingEntity user, ManasSkillInstance instance) {
        // All eleven modifiers are passed on every call, each under its own fixed id, with an
        // amount of 0 when its gear is off.
        boolean g2 = active(instance, GEAR_SECOND), g4 = active(instance, GEAR_FOURTH), g5 = fifth(instance);
        // ADD_MULTIPLIED_TOTAL scales the final value by 1 plus the amount, so 0.4 makes walking
        // speed 1.4 times.
        FruitArts.attr(user, Attributes.MOVEMENT_SPEED, G2_SPEED, g2 ? 0.4 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        FruitArts.attr(user, Attributes.ATTACK_DAMAGE, G2_DAMAGE, g2 ? cfg().GomuGearSecond.bonus : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Adds a flat 0.6 to scale, e.g. a base scale of 1 becomes 1.6 in Gear Fourth.
        FruitArts.attr(user, Attributes.SCALE, G4_SCALE, g4 ? 0.6 : 0, AttributeModifier.Operation.ADD_VALUE);
        FruitArts.attr(user, Attributes.ATTACK_DAMAGE, G4_DAMAGE, g4 ? cfg().GomuGearFourth.bonus : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        FruitArts.attr(user, Attributes.ARMOR, G4_ARMOR, g4 ? 10 : 0, AttributeModifier.Operation.ADD_VALUE);
        FruitArts.attr(user, Attributes.JUMP_STRENGTH, G4_JUMP, g4 ? 0.25 : 0, AttributeModifier.Operation.ADD_VALUE);
        FruitArts.attr(user, Attributes.MOVEMENT_SPEED, G5_SPEED, g5 ? 0.5 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        FruitArts.attr(user, Attributes.ATTACK_DAMAGE, G5_DAMAGE, g5 ? cfg().NikaGearFifth.bonus : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        FruitArts.attr(user, Attributes.JUMP_STRENGTH, G5_JUMP, g5 ? 0.35 : 0, AttributeModifier.Operation.ADD_VALUE);
        // A safe fall distance of 1000 removes fall damage for any practical drop.
        FruitArts.attr(user, Attributes.SAFE_FALL_DISTANCE, G5_FALL, g5 ? 1000 : 0, AttributeModifier.Operation.ADD_VALUE);
        // Adds 0.8 to knockback resistance on top of the base value.
        FruitArts.attr(user, Attributes.KNOCKBACK_RESISTANCE, G5_KNOCKBACK, g5 ? 0.8 : 0, AttributeModifier.Operation.ADD_VALUE);
    }

    // ---- use ----

    @Override
    protected boolean ready(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        // Gear Fifth is read once, before any check, and reused by the three checks below.
        boolean g5 = fifth(instance);
        // The message key ends in the mode's name, e.g. ...locked.gatling.
        if (!unlocked(instance, user, mode)) {
            tell(user, "trnightmare.devil_fruit.gomu.locked." + moves()[mode]);
            return false;
        }
        // Red Hawk passes with either Gear Second or Gear Fifth active.
        if (mode == RED_HAWK && !active(instance, GEAR_SECOND) && !g5) {
            tell(user, "trnightmare.devil_fruit.gomu.needs_gear_second");
            return false;
        }
        // Gear Second/Fourth can't be used while in Gear Fifth.
        if ((mode == GEAR_SECOND || mode == GEAR_FOURTH) && g5) {
            // Also blocks toggling these gears off while Gear Fifth is on.
            tell(user, "trnightmare.devil_fruit.nika.beyond_gears");
            return false;
        }
        // Bajrang Gun and Toon Grab need Gear Fifth.
        if ((mode == BAJRANG_GUN || mode == TOON_GRAB) && !g5) {
            // For the base form this is unreachable in practice, since unlocked() already refused
            // these modes.
            tell(user, "trnightmare.devil_fruit.nika.needs_gear_fifth");
            return false;
        }
        // Reaching here means every check for the mode passed.
        return true;
    }

    /** When Gear Fifth ends, the user is burdened for the configured exhaust time. */
    @Override
    protected void stop(ManasSkillInstance instance, LivingEntity user, int mode) {
        // The parent's stop logic always runs. The exhaust below applies only to Gear Fifth and
        // only to a user still in the world.
        super.stop(instance, user, mode);
        if (mode != GEAR_FIFTH || user.isRemoved()) return;
        // A negative config value is clamped to 0, which skips the effect. Seconds become ticks at
        // 20 per second, e.g. 10 s gives 200 ticks of Burden at amplifier 1.
        int seconds = Math.max(0, cfg().General.nikaExhaustSeconds);
        if (seconds > 0) FruitArts.effect(user, TensuraMobEffects.BURDEN, seconds * 20, 1, user);
        // The breath sound needs a ServerLevel, so it only plays on the server side.
        if (user.level() instanceof ServerLevel level) {
            FruitArts.sound(level, user.position(), SoundEvents.PLAYER_BREATH, 1.4f, 0.6f);
        }
    }

    /**
     * The Nika awakening: the drums, and for the Nika form, Gear Fifth in place of the other gears.
     */
    public void awakening(LivingEntity user, ManasSkillInstance instance) {
        // On the client this does nothing.
        if (!(user.level() instanceof ServerLevel level)) return;
        // Plays larger drums (4.0) than the Gear Fifth toggle does in use() (2.6).
        drums(level, user, 4.0f);
        if (nika) {
            // Only the Nika form changes gears: Second and Fourth are switched off before Fifth is
            // switched on. The base form gets the drums alone.
            setActive(instance, user, GEAR_SECOND, false);
            setActive(instance, user, GEAR_FOURTH, false);
            setActive(instance, user, GEAR_FIFTH, true);
        }
    }

    /** Drum effect at the user's chest, with drum beats and heartbeats. */
    private static void drums(ServerLevel level, LivingEntity user, float size) {
        // Takes 60% of the bounding box height, e.g. 1.08 above the feet for a 1.8-tall body.
        Vec3 chest = user.position().add(0, user.getBbHeight() * 0.6, 0);
        FruitArts.fx(level, chest, new FruitFxPacket(25, user.getId(), -1,
                chest, chest, 40, size, 0, user.getRandom().nextLong()));
        // Each beat plays a bass drum with a heartbeat, alternating the drum's pitch between 0.6
        // on even beats and 0.8 on odd ones.
        FruitArts.repeat(level, 6, 4, beat -> {
            FruitArts.sound(level, user.position(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 2.0f, beat % 2 == 0 ? 0.6f : 0.8f);
            FruitArts.sound(level, user.position(), SoundEvents.WARDEN_HEARTBEAT, 1.6f, 1.2f);
        });
    }

    @Override
    protected boolean use(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        // Taken once at cast time. Pistol, Bazooka and Red Hawk reuse it in their delayed steps,
        // while Gatling, Gear Third and Elephant Gun read the look again when they strike.
        Vec3 look = user.getLookAngle().normalize();
        boolean g4 = active(instance, GEAR_FOURTH), g5 = fifth(instance);
        boolean big = g4 || g5; // both gears bulk the user up and reach further
        switch (mode) {
            case GEAR_SECOND -> {
                // The toggle itself carries the buffs; here only sounds and the clip.
                FruitArts.sound(level, user.position(), SoundEvents.FIRE_EXTINGUISH, 1.6f, 0.6f);
                FruitArts.sound(level, user.position(), SoundEvents.WARDEN_HEARTBEAT, 1.6f, 1.6f);
                FruitArts.clip(user, "trnightmare:devil_fruit/gomu_gear_second", 0);
            }
            case PISTOL -> {
                // A stretching fist: the arm flies out to the first body in the way and strikes it.
                DevilFruitPowerConfig.Move m = move(mode);
                // The reach grows 1.3 times in Gear Fourth or Fifth, e.g. a radius of 10 becomes
                // 13.
                double reach = m.radius * (big ? 1.3 : 1);
                Vec3 eye = user.getEyePosition();
                // The arm flies out along the look; a block stops it short, a body stops it sooner.
                Vec3 far = eye.add(look.scale(reach));
                // The ray uses block collision shapes and ignores fluids.
                BlockHitResult block = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
                // On a miss the arm travels its full reach; otherwise it stops at the block
                // surface.
                Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
                // The search strip is wider (1.4 instead of 0.8) when big. The first entry of the
                // list is the one struck.
                List<LivingEntity> hits = FruitArts.line(user, eye, end, big ? 1.4 : 0.8);
                LivingEntity target = hits.isEmpty() ? null : hits.get(0);
                // The fist effect sits on the target's center, or at the arm's end when nothing
                // was found.
                Vec3 fist = target != null ? target.getBoundingBox().getCenter() : end;
                // The fist grows with the active gear.
                float size = g5 ? 3.0f : g4 ? 2.4f : active(instance, GEAR_SECOND) ? 1.2f : 1f;
                FruitArts.fx(level, fist, new FruitFxPacket(20, user.getId(),
                        target == null ? -1 : target.getId(), FruitArts.hand(user), fist, 12, size, 0, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.SLIME_JUMP, 1.4f, 0.6f);
                FruitArts.clip(user, "trnightmare:devil_fruit/gomu_pistol", 0);
                if (target != null) {
                    // Gear Second is read at cast time, so its 1.5 times multiplier holds even if
                    // the gear ends before the blow lands, e.g. 8 becomes 12.
                    double damage = m.damage * (active(instance, GEAR_SECOND) ? 1.5 : 1);
                    // The blow lands three ticks after the cast.
                    FruitArts.later(level, 3, () -> {
                        // A target that died during the three ticks takes nothing.
                        if (!target.isAlive()) return;
                        // After the hit, the push uses the cast-time look, tilted up and
                        // normalized in Gear Fifth with strength 3.6; otherwise it is straight
                        // along the look with 3.0 in Gear Fourth or 2.0 without.
                        FruitArts.hit(this, instance, user, target, DamageTypes.MOB_ATTACK, damage, mode);
                        // Gear Fifth launches them upward.
                        FruitArts.push(target, g5 ? look.add(0, 0.8, 0).normalize() : look, g5 ? 3.6 : g4 ? 3.0 : 2.0);
                        FruitArts.sound(level, target.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1.6f, 0.6f);
                    });
                }
            }
            case GATLING -> {
                // A volley of punches into a cone ahead of the user.
                DevilFruitPowerConfig.Move m = move(mode);
                // The effect is sized 2 when big and receives the move radius as a float.
                FruitArts.fx(level, user.position(), new FruitFxPacket(21, user.getId(), -1,
                        user.position(), look, 30, big ? 2.0f : 1f, (float) m.radius, user.getRandom().nextLong()));
                FruitArts.clip(user, "trnightmare:devil_fruit/gomu_gatling", 30);
                // Each step looks for targets again along the current look, so turning sweeps the
                // volley. A target that stays inside the cone takes full damage on every step.
                FruitArts.repeat(level, 2, 15, step -> {
                    // Any step after the user dies does nothing.
                    if (!user.isAlive()) return;
                    Vec3 dir = user.getLookAngle().normalize();
                    // The cone's range grows 1.3 times when big.
                    for (LivingEntity e : FruitArts.cone(user, user.getEyePosition(), dir, m.radius * (big ? 1.3 : 1), 25)) {
                        FruitArts.hit(this, instance, user, e, DamageTypes.MOB_ATTACK, m.damage, mode);
                        FruitArts.push(e, g5 ? dir.add(0, 0.3, 0) : dir, g5 ? 0.3 : 0.15);
                    }
                    // The sweep sound plays on even steps only, and its pitch rises 0.02 per step,
                    // e.g. 1.4 at step 10.
                    if (step % 2 == 0) FruitArts.sound(level, user.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.2f + step * 0.02f);
                });
            }
            case GEAR_THIRD -> {
                // An arm pumped to giant size: the swell, then the impact twelve ticks later.
                DevilFruitPowerConfig.Move m = move(mode);
                // Gear Third and Elephant Gun send the same effect type, sized by the move radius.
                FruitArts.fx(level, user.position(), new FruitFxPacket(22, user.getId(), -1,
                        FruitArts.hand(user), look, 24, (float) m.radius, 0, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.PUFFER_FISH_BLOW_UP, 2.0f, 0.5f);
                FruitArts.clip(user, "trnightmare:devil_fruit/gomu_gear_third", 0);
                // The impact comes twelve ticks after the swell and is skipped if the user has
                // died.
                FruitArts.later(level, 12, () -> {
                    if (!user.isAlive()) return;
                    Vec3 dir = user.getLookAngle().normalize();
                    // The blast center sits 5 blocks out along the look at impact time, and
                    // everything within the radius of it is struck and pushed with strength 3.0.
                    Vec3 center = user.getEyePosition().add(dir.scale(5));
                    for (LivingEntity e : FruitArts.around(user, center, m.radius)) {
                        FruitArts.hit(this, instance, user, e, DamageTypes.MOB_ATTACK, m.damage, mode);
                        FruitArts.push(e, dir, 3.0);
                    }
                    FruitArts.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.7f);
                    FruitArts.sound(level, center, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 2.0f, 0.5f);
                });
            }
            // The buffs come from the toggle itself; use() only clears the other two gears and
            // plays the drums.
            case GEAR_FIFTH -> {
                // Gear Fifth replaces the other gears.
                setActive(instance, user, GEAR_SECOND, false);
                setActive(instance, user, GEAR_FOURTH, false);
                drums(level, user, 2.6f);
            }
            case BAJRANG_GUN -> {
                // A giant fist dropped on the aimed point; the impact lands after a pause.
                DevilFruitPowerConfig.Move m = move(mode);
                // The point is fixed at cast time, so the fist lands there even if the user turns
                // away.
                Vec3 point = FruitArts.aim(level, user, 26);
                FruitArts.fx(level, point, new FruitFxPacket(24, user.getId(), -1,
                        FruitArts.hand(user), point, BAJRANG_LIFE, (float) m.radius, 0, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.PUFFER_FISH_BLOW_UP, 2.6f, 0.4f);
                // The impact lands 14 ticks into the 34-tick effect, and only while the user is
                // alive.
                FruitArts.later(level, BAJRANG_IMPACT, () -> {
                    if (!user.isAlive()) return;
                    for (LivingEntity e : FruitArts.around(user, point, m.radius)) {
                        FruitArts.hit(this, instance, user, e, DamageTypes.MOB_ATTACK, m.damage, mode);
                        // Each target is pushed away from a spot two blocks below the impact point
                        // rather than from the point itself.
                        FruitArts.pushFrom(e, point.subtract(0, 2, 0), 2.2);
                    }
                    FruitArts.sound(level, point, SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.5f);
                    FruitArts.sound(level, point, SoundEvents.ANVIL_LAND, 2.4f, 0.4f);
                });
            }
            case TOON_GRAB -> {
                // Grab the looked-at target, lift it, then slam it down and strike it.
                DevilFruitPowerConfig.Move m = move(mode);
                // With no target in range the move returns false before any effect, sound or hit.
                LivingEntity target = FruitArts.look(user, m.radius);
                if (target == null) return false;
                FruitArts.fx(level, target.position(), new FruitFxPacket(26, user.getId(), target.getId(),
                        FruitArts.hand(user), target.getBoundingBox().getCenter(), 24, 1.6f, 0, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.SLIME_JUMP, 1.6f, 0.5f);
                // Lift the target.
                FruitArts.later(level, 4, () -> {
                    // Four ticks in, the target is thrown straight up. Setting hurtMarked makes
                    // the server send the new velocity to clients.
                    if (target.isAlive()) { target.setDeltaMovement(0, 1.3, 0); target.hurtMarked = true; }
                });
                // Slam it down.
                FruitArts.later(level, 13, () -> {
                    // At tick 13 its velocity is set straight down at 3.0, replacing whatever it
                    // had.
                    if (target.isAlive()) { target.setDeltaMovement(0, -3.0, 0); target.hurtMarked = true; }
                });
                // The strike at tick 16 needs both the user and the target alive. It uses the
                // stored target, so it lands wherever the target now is.
                FruitArts.later(level, 16, () -> {
                    if (!target.isAlive() || !user.isAlive()) return;
                    FruitArts.hit(this, instance, user, target, DamageTypes.MOB_ATTACK, m.damage, mode);
                    FruitArts.fx(level, target.position(), new FruitFxPacket(23, user.getId(),
                            target.getId(), target.position(), target.position(), 0, 2.0f, 0, user.getRandom().nextLong()));
                    FruitArts.sound(level, target.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 2.0f, 0.5f);
                });
            }
            case BAZOOKA -> {
                // Both arms stretched out side by side; everything along the path is hit a few ticks later.
                DevilFruitPowerConfig.Move m = move(mode);
                // The reach and block ray match Pistol, but every entity on the path is struck,
                // not just the first.
                double reach = m.radius * (big ? 1.3 : 1);
                Vec3 eye = user.getEyePosition();
                Vec3 far = eye.add(look.scale(reach));
                BlockHitResult block = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
                Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
                // Crossing the look with world up gives a horizontal sideways axis. For example, a
                // look of (0,0,1) gives (-1,0,0).
                Vec3 side = look.cross(new Vec3(0, 1, 0));
                // Looking straight up or down makes the cross product nearly zero (squared length
                // under 1.0E-4), so the x axis is used instead of normalizing a tiny vector.
                side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
                float size = g5 ? 2.6f : g4 ? 2.2f : 1.3f;
                // s takes -1 and 1, giving two fists 0.35 to either side of the end, 0.7 apart.
                // The start offset works out to 0 for s = -1 and -0.35 times side for s = 1.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 palm = end.add(side.scale(0.35 * s));
                    FruitArts.fx(level, palm, new FruitFxPacket(20, user.getId(),
                            -1, FruitArts.hand(user).add(side.scale(-0.5 * (s + 1) * 0.35)), palm, 10,
                            size, 0, user.getRandom().nextLong()));
                }
                FruitArts.sound(level, user.position(), SoundEvents.SLIME_JUMP, 1.6f, 0.5f);
                FruitArts.clip(user, "trnightmare:devil_fruit/gomu_pistol", 0);
                // Four ticks later the cast-time eye-to-end segment is searched again, in a strip
                // 2.0 wide when big or 1.4 otherwise.
                FruitArts.later(level, 4, () -> {
                    if (!user.isAlive()) return;
                    for (LivingEntity e : FruitArts.line(user, eye, end, big ? 2.0 : 1.4)) {
                        FruitArts.hit(this, instance, user, e, DamageTypes.MOB_ATTACK, m.damage, mode);
                        // The push is tilted up 0.35 and normalized. Since big includes Gear
                        // Fifth, the 4.4 strength only applies to Gear Fourth alone; Gear Fifth
                        // gets 5.0 and no gear gets 3.6.
                        FruitArts.push(e, look.add(0, 0.35, 0).normalize(), g5 ? 5.0 : big ? 4.4 : 3.6);
                    }
                    FruitArts.sound(level, end, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 2.0f, 0.6f);
                });
            }
            case RED_HAWK -> {
                // A stretching fist that bursts into fire where it lands, burning everything close by.
                DevilFruitPowerConfig.Move m = move(mode);
                double reach = m.radius * (big ? 1.3 : 1);
                Vec3 eye = user.getEyePosition();
                Vec3 far = eye.add(look.scale(reach));
                BlockHitResult block = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
                Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
                // The search strip is a fixed 0.9 wide, with no growth from the gears.
                List<LivingEntity> hits = FruitArts.line(user, eye, end, 0.9);
                LivingEntity target = hits.isEmpty() ? null : hits.get(0);
                Vec3 fist = target != null ? target.getBoundingBox().getCenter() : end;
                FruitArts.fx(level, fist, new FruitFxPacket(20, user.getId(),
                        target == null ? -1 : target.getId(), FruitArts.hand(user), fist, 12,
                        1.4f, 0, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.FIRECHARGE_USE, 1.6f, 0.7f);
                FruitArts.clip(user, "trnightmare:devil_fruit/gomu_pistol", 0);
                // The burst goes off at the cast-time fist position, which stays put even if the
                // target moves.
                FruitArts.later(level, 3, () -> {
                    if (!user.isAlive()) return;
                    FruitArts.fx(level, fist, new FruitFxPacket(11, user.getId(),
                            -1, fist, look, 0, 1.6f, 0, user.getRandom().nextLong()));
                    for (LivingEntity e : FruitArts.around(user, fist, 2.5)) {
                        // Deals fire-elemental damage: the struck target takes the full amount and
                        // anyone else within 2.5 takes 40%, e.g. 10 and 4. A target that moved out
                        // of the 2.5 radius is not hit at all.
                        FruitArts.hit(this, instance, user, e, TensuraDamageTypes.FIRE_ELEMENTAL, e == target ? m.damage : m.damage * 0.4, mode);
                        // Every entity caught in the burst is set on fire for six seconds.
                        e.igniteForSeconds(6.0f);
                        FruitArts.push(e, look, e == target ? 2.6 : 1.0);
                    }
                    FruitArts.sound(level, fist, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 1.1f);
                });
            }
            case ELEPHANT_GUN -> {
                // A swollen arm smashing down ahead of the user; the hit leaves its targets fragile.
                DevilFruitPowerConfig.Move m = move(mode);
                // The swell uses the same effect and clip as Gear Third; what differs is the anvil
                // sound, the farther center and the debuff.
                FruitArts.fx(level, user.position(), new FruitFxPacket(22, user.getId(), -1,
                        FruitArts.hand(user), look, 24, (float) m.radius, 0, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.PUFFER_FISH_BLOW_UP, 2.4f, 0.4f);
                FruitArts.sound(level, user.position(), SoundEvents.ANVIL_PLACE, 1.2f, 0.5f);
                FruitArts.clip(user, "trnightmare:devil_fruit/gomu_gear_third", 0);
                // Twelve ticks later the center sits 6 blocks out along the look at that moment.
                FruitArts.later(level, 12, () -> {
                    if (!user.isAlive()) return;
                    Vec3 dir = user.getLookAngle().normalize();
                    Vec3 center = user.getEyePosition().add(dir.scale(6));
                    for (LivingEntity e : FruitArts.around(user, center, m.radius)) {
                        FruitArts.hit(this, instance, user, e, DamageTypes.MOB_ATTACK, m.damage, mode);
                        // Fragility lasts 120 ticks (six seconds) at amplifier 0, applied to every
                        // entity struck.
                        FruitArts.effect(e, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 120, 0, user);
                        // The push is tilted up 0.3 and normalized, with strength 4.2.
                        FruitArts.push(e, dir.add(0, 0.3, 0).normalize(), 4.2);
                    }
                    FruitArts.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 2.6f, 0.5f);
                    FruitArts.sound(level, center, SoundEvents.ANVIL_LAND, 2.0f, 0.4f);
                });
            }
            // Gear Fourth lands here; its buffs come through syncPower(), so only sounds are
            // played.
            default -> {
                // Gear Fourth and anything else: the swell sounds only.
                FruitArts.sound(level, user.position(), SoundEvents.PUFFER_FISH_BLOW_UP, 2.4f, 0.4f);
                FruitArts.sound(level, user.position(), SoundEvents.SLIME_BLOCK_PLACE, 2.0f, 0.5f);
            }
        }
        // Every mode ends here with true. Toon Grab without a target is the only branch that
        // returns false.
        return true;
    }
}
