/*
 * Implements a three-mode unique skill that keeps each user's state in the skill instance's tag:
 * the Nail Spin and Stand toggles, the clip count, the alternating arm, the time of the last nail
 * and the time the next spin shot is allowed. Key presses reach onPressed on the server, which
 * either flips a toggle or calls fireNail or spinShot. Holding the Nail Shot key repeats fireNail
 * through onHeld until the clip cooldown starts. Both shot paths share launch, which fires from
 * the Stand entity's hand when one exists. The tick hooks keep the Stand entity in step with its
 * toggle, and onDamageEntity applies the Nail Spin bonus to bare-handed hits.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.TuskConfig;
import com.github.ixrotro.trnightmare.entity.tusk.TuskNailEntity;
import com.github.ixrotro.trnightmare.entity.tusk.TuskStandEntity;
import com.github.ixrotro.trnightmare.registry.BattlewillArts;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tusk — a unique skill with three modes:
 * <ul>
 *   <li><b>Nail Spin</b> — toggle: bare-hand strikes against unarmored targets deal extra damage</li>
 *   <li><b>Nail Shot</b> — fires nails from a clip; an empty clip puts the mode on cooldown.
 *       Crouching with Spin mastered fires a spin shot instead</li>
 *   <li><b>Stand</b> — toggles the Stand; Act Two once Spin is mastered, Act One before</li>
 * </ul>
 */
public class TuskSkill extends Skill implements EveryTickSkill {
    /**
     * Mode indices also serve as cooldown slots: the clip cooldown is set and checked under
     * MODE_NAIL_SHOT.
     */
    public static final int MODE_NAIL_SPIN = 0;
    public static final int MODE_NAIL_SHOT = 1;
    public static final int MODE_STAND = 2;

    /**
     * Public tag keys, read through nailSpinOn and standOn as well as inside this class.
     */
    public static final String TAG_NAIL_SPIN = "TuskNailSpin";
    public static final String TAG_STAND = "TuskStand";

    /**
     * Private tag keys: nails fired from the current clip, game time of the last nail, game time
     * when the next spin shot is allowed, which arm fires next (0 or 1), and whether the current
     * press began as a spin shot.
     */
    private static final String TAG_FIRED = "TuskNailsFired";
    private static final String TAG_LAST = "TuskNailLast";
    private static final String TAG_SPIN_READY = "TuskSpinShotReady";
    private static final String TAG_ARM = "TuskArm";
    private static final String TAG_SPIN_HELD = "TuskSpinShotHeld";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
        "trnightmare", "textures/ability/skill/unique/tusk.png");
    /**
     * World up axis, crossed with the look vector in launch to find the user's right side.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    public TuskSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public int getMaxMastery() {
        // Clamped to at least 1, so a config value of zero or below still leaves a reachable
        // mastery.
        return Math.max(1, TuskConfig.get().maxMastery);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Always false, so the EP-based acquisition check never grants this skill.
        return false;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return TuskConfig.get().magiculeValue;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps reverse cycling in range: reversing from mode 0 gives -1, which wraps to
        // 2.
        return Math.floorMod(mode + (reverse ? -1 : 1), 3);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_NAIL_SPIN -> "tusk.nail_spin";
            case MODE_NAIL_SHOT -> "tusk.nail_shot";
            case MODE_STAND -> "tusk.stand";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No mode costs magicules.
        return 0;
    }

    public static boolean spinMastered(LivingEntity entity) {
        return SkillUtils.isSkillMastered(entity, BattlewillArts.SPIN.get());
    }

    /**
     * The Stand's act: Act Two once Spin is mastered, Act One before it.
     */
    public static int act(LivingEntity entity) {
        return spinMastered(entity) ? 2 : 1;
    }

    @Nullable
    public static ManasSkillInstance instanceOf(LivingEntity entity) {
        return SkillUtils.getSkillOrNull(entity, UniqueSkills.TUSK.get());
    }

    public static boolean nailSpinOn(LivingEntity entity) {
        ManasSkillInstance instance = instanceOf(entity);
        // getBoolean reads false when the key is absent, so a fresh instance starts with Nail Spin
        // off.
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_NAIL_SPIN);
    }

    public static boolean standOn(LivingEntity entity) {
        ManasSkillInstance instance = instanceOf(entity);
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_STAND);
    }

    /**
     * Grants mastery for a landed hit, using the spin shot reward or the nail reward.
     */
    public static void reward(LivingEntity entity, boolean spinShot) {
        ManasSkillInstance instance = instanceOf(entity);
        if (instance == null) {
            return;
        }
        TuskConfig cfg = TuskConfig.get();
        instance.addMasteryPoint(entity, spinShot ? cfg.spinShotMastery : cfg.nailMastery);
        instance.markDirty();
    }

    /**
     * Halves what is left of the Nail Shot cooldown, if it is running.
     */
    public static void halveClipCooldown(LivingEntity entity) {
        ManasSkillInstance instance = instanceOf(entity);
        if (instance == null || !instance.onCoolDown(MODE_NAIL_SHOT)) {
            return;
        }
        int left = instance.getCoolDown(MODE_NAIL_SHOT);
        // Integer division rounds down: 7 remaining becomes 3, and 1 becomes 0. The message
        // reports the new, halved value.
        instance.setCoolDown(left / 2, MODE_NAIL_SHOT);
        instance.markDirty();
        message(entity, Component.translatable("trnightmare.tusk.milk", left / 2).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is always allowed; the hooks below decide whether the Stand is kept or
        // dismissed.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are reconciled in tickEveryTick; this hook covers other living entities.
        if (!(entity instanceof Player)) {
            syncStand(instance, entity);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Reconciles only on every fifth tick of the entity's own tick counter.
        if (entity.tickCount % 5 == 0) {
            syncStand(instance, entity);
        }
    }

    /**
     * Keeps the Stand present while it is toggled on and the user is alive and not spectating,
     * and dismisses it otherwise.
     */
    private static void syncStand(ManasSkillInstance instance, LivingEntity entity) {
        // Stand entities are only spawned or removed on the server.
        if (entity.level().isClientSide()) {
            return;
        }
        if (instance.getOrCreateTag().getBoolean(TAG_STAND) && entity.isAlive() && !entity.isSpectator()) {
            // ensure is passed the current act on every sync, so the act follows whether Spin is
            // mastered.
            TuskStandEntity.ensure(entity, act(entity));
        } else {
            TuskStandEntity.dismiss(entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The Stand is dismissed immediately when the skill is forgotten.
        if (!entity.level().isClientSide()) {
            TuskStandEntity.dismiss(entity);
        }
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The spin shot keeps its own cooldown, so it may fire while the clip cooldown runs.
        if (mode == MODE_NAIL_SHOT && entity.isShiftKeyDown() && spinMastered(entity)) {
            return true;
        }
        return super.canIgnoreCoolDown(instance, entity, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Toggles and shots run only on the server; the client's press stops here.
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        switch (mode) {
            case MODE_NAIL_SPIN -> {
                // Flips the Nail Spin flag; the grindstone sound plays at a higher pitch when
                // turning it on.
                boolean on = !tag.getBoolean(TAG_NAIL_SPIN);
                tag.putBoolean(TAG_NAIL_SPIN, on);
                instance.markDirty();
                message(entity, Component.translatable(on ? "trnightmare.tusk.nail_spin.on" : "trnightmare.tusk.nail_spin.off")
                    .withStyle(on ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 0.5F, on ? 1.6F : 1.0F);
            }
            case MODE_STAND -> {
                boolean on = !tag.getBoolean(TAG_STAND);
                tag.putBoolean(TAG_STAND, on);
                instance.markDirty();
                // The Stand is spawned or removed right away instead of waiting for the next
                // five-tick sync.
                if (on) {
                    TuskStandEntity.ensure(entity, act(entity));
                } else {
                    TuskStandEntity.dismiss(entity);
                }
                message(entity, Component.translatable(on ? "trnightmare.tusk.stand.on." + act(entity) : "trnightmare.tusk.stand.off")
                    .withStyle(on ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
            }
            // Crouching with Spin mastered picks the spin shot. canIgnoreCoolDown lets that branch
            // run while the clip cooldown is active.
            case MODE_NAIL_SHOT -> {
                if (entity.isShiftKeyDown() && spinMastered(entity)) {
                    // A spin shot fires once per press; the flag stops holding the key from
                    // firing plain nails afterwards.
                    tag.putBoolean(TAG_SPIN_HELD, true);
                    spinShot(instance, entity);
                } else {
                    // A plain press clears the flag, so holding the key afterwards can fire nails
                    // again.
                    tag.putBoolean(TAG_SPIN_HELD, false);
                    fireNail(instance, entity);
                }
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_NAIL_SHOT) {
            return false;
        }
        // On the client, returning true keeps the hold going; the server decides whether anything
        // fires.
        if (entity.level().isClientSide()) {
            return true;
        }
        // Holding stops after a spin-shot press or while the clip cooldown runs.
        if (instance.getOrCreateTag().getBoolean(TAG_SPIN_HELD) || instance.onCoolDown(MODE_NAIL_SHOT)) {
            return false;
        }
        // Holding the key keeps firing nails until the clip is empty.
        fireNail(instance, entity);
        // Returns false once this nail empties the clip and starts the cooldown. A call that
        // fireNail skips on the gap check still returns true, so holding fires at most one nail
        // per nailGapTicks.
        return !instance.onCoolDown(MODE_NAIL_SHOT);
    }

    /**
     * Fires one nail, alternating arms. Emptying the clip starts the Nail Shot cooldown.
     */
    private void fireNail(ManasSkillInstance instance, LivingEntity entity) {
        // Guards calls from onPressed as well as from onHeld.
        if (instance.onCoolDown(MODE_NAIL_SHOT)) {
            return;
        }
        TuskConfig cfg = TuskConfig.get();
        CompoundTag tag = instance.getOrCreateTag();

        long now = entity.level().getGameTime();
        long last = tag.getLong(TAG_LAST);
        // Rate limit: with a gap of 4 ticks, a nail at time 100 blocks further nails at times 101
        // to 103. When the stored time is later than now, this check is skipped and the nail
        // fires. The gap is never less than 1 tick.
        if (now >= last && now - last < Math.max(1, cfg.nailGapTicks)) {
            return;
        }
        boolean mastered = instance.isMastered(entity);
        int clip = Math.max(1, mastered ? cfg.masteredClip : cfg.clip);
        // Clamped to clip - 1, so a count stored under a larger clip size still fires one nail and
        // then empties the clip.
        int fired = Math.min(tag.getInt(TAG_FIRED), clip - 1);
        // Masking with 1 keeps the arm at 0 or 1 whatever the tag holds.
        int arm = tag.getInt(TAG_ARM) & 1;

        launch(instance, entity, arm, (float) cfg.nailDamage, false, cfg.nailSpeed);

        // Swaps arms, so the next nail or spin shot comes from the other side.
        tag.putInt(TAG_ARM, 1 - arm);
        tag.putLong(TAG_LAST, now);
        // With a clip of 6, a stored count of 5 becomes 6, resets to 0 and starts the cooldown. A
        // stored count of 1 becomes 2, and the message shows 4 of 6 left.
        if (++fired >= clip) {
            tag.putInt(TAG_FIRED, 0);
            int cooldown = mastered ? cfg.masteredClipCooldownSeconds : cfg.clipCooldownSeconds;
            instance.setCoolDown(cooldown, MODE_NAIL_SHOT);
            message(entity, Component.translatable("trnightmare.tusk.nail_shot.empty", cooldown).withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tag.putInt(TAG_FIRED, fired);
            message(entity, Component.translatable("trnightmare.tusk.nail_shot.clip", clip - fired, clip)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        instance.markDirty();
    }

    private void spinShot(ManasSkillInstance instance, LivingEntity entity) {
        TuskConfig cfg = TuskConfig.get();
        CompoundTag tag = instance.getOrCreateTag();

        long now = entity.level().getGameTime();
        // A stored stamp more than one full cooldown ahead is ignored.
        long ready = tag.getLong(TAG_SPIN_READY);
        // With a cooldown of 5 seconds (100 ticks), ready at 1000 and now at 970, 30 ticks are
        // left, and the message rounds this up to 2 seconds.
        if (now < ready && ready - now <= cfg.spinShotCooldownSeconds * 20L) {
            int secondsLeft = (int) Math.ceil((ready - now) / 20.0);
            message(entity, Component.translatable("trnightmare.tusk.spin_shot.cooldown", secondsLeft)
                .withStyle(ChatFormatting.GRAY));
            return;
        }

        // Uses the same arm counter as the nails, so spin shots and nails keep alternating sides.
        int arm = tag.getInt(TAG_ARM) & 1;
        float damage = (float) (instance.isMastered(entity) ? cfg.spinShotMasteredDamage : cfg.spinShotDamage);
        launch(instance, entity, arm, damage, true, cfg.spinShotSpeed);

        tag.putInt(TAG_ARM, 1 - arm);
        // A negative cooldown counts as zero, so the next spin shot is ready at once. The clip
        // count is left untouched.
        tag.putLong(TAG_SPIN_READY, now + Math.max(0, cfg.spinShotCooldownSeconds) * 20L);
        instance.markDirty();
        message(entity, Component.translatable("trnightmare.tusk.spin_shot.fire").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Aims at the first block along the crosshair (or the end of the aim range) and fires from the
     * Stand's hand when it is out, or from beside the user when it is not.
     */
    private void launch(ManasSkillInstance instance, LivingEntity entity, int arm, float damage,
        boolean spinShot, double speed) {
        TuskConfig cfg = TuskConfig.get();

        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle();
        // The ray runs aimRange blocks along the look vector from the eyes.
        Vec3 far = eye.add(look.scale(cfg.aimRange));
        BlockHitResult clip = entity.level().clip(new ClipContext(
            eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // Only block colliders are tested; on a miss, the aim point is the far end of the ray.
        Vec3 aim = clip.getType() == HitResult.Type.MISS ? far : clip.getLocation();

        TuskStandEntity stand = TuskStandEntity.of(entity);
        Vec3 from;
        if (stand != null) {
            // The Stand's hand for the current arm becomes the muzzle.
            from = stand.hand(entity, arm);
            stand.markFired(arm);
        } else {
            // look × up points to the user's right. When looking straight up or down it is nearly
            // zero, and the sideways offset is dropped.
            Vec3 right = look.cross(UP);
            right = right.lengthSqr() < 1.0e-6 ? Vec3.ZERO : right.normalize();
            // Muzzle without a Stand: half a block ahead of the eyes, 0.32 to the right and 0.28
            // down.
            from = eye.add(look.scale(0.5)).add(right.scale(0.32)).subtract(0, 0.28, 0);
            entity.swing(InteractionHand.MAIN_HAND, true);
        }

        Vec3 dir = aim.subtract(from);
        // If the muzzle is within 0.01 blocks of the aim point, the direction falls back to the
        // look vector instead of normalizing a near-zero vector.
        dir = dir.lengthSqr() < 1.0e-4 ? look : dir.normalize();

        // Wormhole shots get aim assist.
        boolean wormhole = wormhole(instance, entity);
        // Velocity is the unit direction times speed; aim assist is 0 for shots that are not
        // wormhole shots.
        TuskNailEntity.fire(entity, from, dir.scale(speed), damage, spinShot,
            wormhole, wormhole ? cfg.wormholeAimAssist : 0.0,
            cfg.nailLifeTicks);

        // The spin shot uses a fixed pitch of 1.3. Nails vary between 1.8 and 2.1.
        entity.level().playSound(null, from.x, from.y, from.z,
            spinShot ? SoundEvents.TRIDENT_RIPTIDE_2.value() : SoundEvents.ARROW_SHOOT,
            SoundSource.PLAYERS, spinShot ? 0.8F : 0.5F,
            spinShot ? 1.3F : 1.8F + entity.getRandom().nextFloat() * 0.3F);
    }

    /**
     * Whether shots are wormhole shots: Spin is mastered and Tusk is in a slot.
     */
    private boolean wormhole(ManasSkillInstance instance, LivingEntity entity) {
        // isInSlot comes from the Skill base class.
        return spinMastered(entity) && isInSlot(entity, instance);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Every branch returns true; the only effect is scaling the amount for bare-handed server
        // hits while Nail Spin is on.
        if (owner.level().isClientSide() || !instance.getOrCreateTag().getBoolean(TAG_NAIL_SPIN)) {
            return true;
        }
        if (!bareHanded(owner, source)) {
            return true;
        }
        if (!wearsArmor(target)) {
            // Nail Spin only boosts damage against targets without armor.
            amount.set(amount.get() * (float) TuskConfig.get().nailSpinNakedMultiplier);
        }
        return true;
    }

    /**
     * Whether the hit is a direct melee attack by the owner with an empty main hand.
     */
    public static boolean bareHanded(LivingEntity owner, DamageSource source) {
        // Both the direct entity and the causing entity must be the owner, which excludes
        // projectiles and other indirect damage.
        if (source.getDirectEntity() != owner || source.getEntity() != owner
            || !owner.getMainHandItem().isEmpty()) {
            return false;
        }
        // Only the plain player and mob melee damage types count.
        return source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK);
    }

    private static boolean wearsArmor(LivingEntity target) {
        // Any non-empty armor slot counts as wearing armor.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.isArmor() && !target.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static void message(LivingEntity entity, Component text) {
        // Non-player users get no messages; players see the text as an overlay above the hotbar.
        if (entity instanceof Player player) {
            player.displayClientMessage(text, true);
        }
    }
}
