/*
 * Builds the Noble Phantasm items and carries their active powers. create picks an item subclass
 * from the type's kind, and each subclass keeps its type. Every subclass sends its display name
 * through phantasmName and its tooltip through appendPhantasmTooltip, so an unnamed weapon shows
 * EP progress and a generic kind name until NoblePhantasmHelper reports it named. Named Balmung,
 * Excalibur and Arondight fire a straight beam, and a named True Nine Lives fires up to nine thin
 * beams at targets in a forward cone. A named Merlin's staff manifests a garden, the spear throws
 * a projectile on release, and grimoires cycle and cast spells. Entities spawn only on the server,
 * and the active paths check the item cooldown before firing.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.github.ixrotro.trnightmare.entity.mysticism.NightmareFlyingWeaponProjectile;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshArtifactsHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmAbilities;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmGrimoires;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.barrier.MegiddoBubbleEntity;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.item.weapon.TensuraSwordItem;
import io.github.manasmods.tensura.item.weapon.TwoHandedSwordItem;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Builds one item per {@link NoblePhantasmType}, picking the item class from the type's kind.
 */
public final class NoblePhantasmItem {
    /** A Phantasm drawn with the shared geo model; it names the stack whose type picks the resources. */
    public interface NoblePhantasmAnimatable extends software.bernie.geckolib.animatable.GeoItem {
        ItemStack getPhantasmStack();
    }

    /**
     * Sword beam settings: beam life in ticks, beam size and reach in blocks, a 40-tick cooldown
     * (two seconds at 20 ticks per second), and damage equal to weapon damage times 3 but never
     * below 80. For example, weapon damage 20 gives max(80, 60) = 80, and weapon damage 40 gives
     * 120.
     */
    private static final int PHANTASM_BEAM_LIFE_TICKS = 12;
    private static final float PHANTASM_BEAM_SIZE = 1.2F;
    private static final float PHANTASM_BEAM_RANGE = 52.0F;
    private static final int PHANTASM_BEAM_COOLDOWN_TICKS = 40;
    private static final float PHANTASM_BEAM_DAMAGE_MULTIPLIER = 3.0F;
    private static final float PHANTASM_BEAM_DAMAGE_FLOOR = 80.0F;
    /**
     * Tints handed to ManufacturerFusionHelper.setProjectileTint by beamTint; the Excalibur value
     * is also the fallback for any other type.
     */
    private static final int BALMUNG_BEAM_TINT = 0x4FE8FF;
    private static final int EXCALIBUR_BEAM_TINT = 0xFFD84A;
    private static final int ARONDIGHT_BEAM_TINT = 0xC81E2E;
    /**
     * Melee damage by kind: the GOD_BLADE greatsword gets 155, other greatswords and scythes get
     * the literal 103 in create, swords get 95 and daggers 80. The negative speeds are attack
     * speed modifiers, and the dagger's is less negative, so it swings faster than a sword.
     */
    private static final int GOD_BLADE_DAMAGE = 155;
    private static final int ONE_HAND_DAMAGE = 95;
    private static final float ONE_HAND_SPEED = -2.2F;
    private static final int DAGGER_DAMAGE = 80;
    private static final float DAGGER_SPEED = -1.6F;
    /**
     * Spear throw settings: a release counts only after at least 10 ticks of charging, velocity
     * and inaccuracy feed shootFromRotation, a 20-tick cooldown follows, and the thrown damage
     * never drops below 24.
     */
    private static final int PHANTASM_SPEAR_MIN_CHARGE_TICKS = 10;
    private static final float PHANTASM_SPEAR_VELOCITY = 2.5F;
    private static final float PHANTASM_SPEAR_INACCURACY = 1.0F;
    private static final int PHANTASM_SPEAR_COOLDOWN_TICKS = 20;
    private static final float PHANTASM_SPEAR_DAMAGE_FLOOR = 24.0F;
    /**
     * True Nine Lives settings: a thin beam of size 0.05, with the same 52-block reach and 40-tick
     * cooldown as the sword beams, at most nine targets, and a cone dot of 0.15. That dot admits
     * targets less than about 81.4 degrees from the look direction (acos 0.15 ≈ 81.37°).
     */
    private static final int TRUE_NINE_LIVES_BEAM_LIFE_TICKS = 12;
    private static final float TRUE_NINE_LIVES_BEAM_SIZE = 0.05F;
    private static final float TRUE_NINE_LIVES_BEAM_RANGE = 52.0F;
    private static final int TRUE_NINE_LIVES_BEAM_COOLDOWN_TICKS = 40;
    private static final int TRUE_NINE_LIVES_MAX_TARGETS = 9;
    private static final double TRUE_NINE_LIVES_TARGET_CONE_DOT = 0.15;

    /**
     * Holds only static helpers and nested item classes, so it is never instantiated.
     */
    private NoblePhantasmItem() {
    }

    /**
     * Returns the matching item for the given Noble Phantasm. Armor pieces are registered separately.
     */
    public static Item create(NoblePhantasmType type) {
        // The switch expression over the enum has no default, so the compiler forces a case here
        // for every kind.
        return switch (type.kind()) {
            // Greatswords and scythes share PhantasmSword; GOD_BLADE is the only type that gets
            // the higher damage.
            case GREATSWORD, SCYTHE -> new PhantasmSword(type, type == NoblePhantasmType.GOD_BLADE ? GOD_BLADE_DAMAGE : 103);
            case STAFF -> new PhantasmStaff(type);
            case SWORD -> new PhantasmBlade(type, ONE_HAND_DAMAGE, ONE_HAND_SPEED);
            case DAGGER -> new PhantasmBlade(type, DAGGER_DAMAGE, DAGGER_SPEED);
            case SPEAR -> new PhantasmSpear(type);
            case SHIELD -> new PhantasmShield(type);
            case CROSSBOW -> new PhantasmCrossbow(type);
            case GRIMOIRE -> new PhantasmGrimoire(type);
            case RELIC -> new PhantasmRelic(type);
            // Callers that register through create must skip ARMOR types, or registration stops
            // with this exception.
            case ARMOR -> throw new IllegalArgumentException(
                    "armor phantasms register per piece");
        };
    }

    /**
     * Unnamed weapons get two dark gray lines: EP progress toward a fixed 1,000,000 and the
     * sealed-engraving note. Named weapons get a gold named marker, and every type outside that
     * first case gets its engraving and effect lines. Both branches end with the expiry lines from
     * NoblePhantasmHelper.
     */
    private static void appendPhantasmTooltip(NoblePhantasmType type, ItemStack stack,
                                              List<Component> lines) {
        if (type.isWeapon() && !NoblePhantasmHelper.isNamed(stack)) {
            // Casting the EP to long truncates it, and Locale.ROOT groups with commas, so 250000.9
            // EP shows as "250,000" against "1,000,000" whatever the client language.
            lines.add(Component.translatable(
                    "trnightmare.phantasm.unnamed_progress",
                    String.format(Locale.ROOT, "%,d", (long) NoblePhantasmHelper.weaponEp(stack)),
                    String.format(Locale.ROOT, "%,d", 1_000_000L)
            ).withStyle(ChatFormatting.DARK_GRAY));
            lines.add(Component.translatable("trnightmare.phantasm.engraving_sealed")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // Non-weapons never enter the first branch and skip the named marker, but they still
            // show their engraving and effect.
            if (type.isWeapon()) {
                lines.add(Component.translatable("trnightmare.phantasm.named").withStyle(ChatFormatting.GOLD));
            }
            lines.add(Component.translatable(type.engravingKey()).withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable(type.effectKey()).withStyle(ChatFormatting.GRAY));
        }
        NoblePhantasmHelper.appendExpiryTooltip(stack, lines);
    }

    /**
     * Picks the display name by precedence: a custom name that differs from the type's default
     * wins, then an unnamed weapon gets a generic label built from its kind key, and otherwise the
     * type's own name is used.
     */
    private static Component phantasmName(NoblePhantasmType type, ItemStack stack) {
        Component custom = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        // Compared by Component equality, so a stack whose CUSTOM_NAME is just the stock
        // translatable name is treated as having no custom name, and a sealed weapon keeps its
        // unnamed label.
        if (custom != null && !custom.equals(Component.translatable(type.nameKey()))) {
            return custom;
        }
        if (type.isWeapon() && !NoblePhantasmHelper.isNamed(stack)) {
            return Component.translatable("trnightmare.phantasm.unnamed",
                    Component.translatable(type.kindKey()));
        }
        return Component.translatable(type.nameKey());
    }

    /**
     * Only these three types trigger the beam in PhantasmSword.use; every other sword type falls
     * through to TwoHandedSwordItem behaviour.
     */
    private static boolean isBeamCaster(NoblePhantasmType type) {
        return type == NoblePhantasmType.BALMUNG
                || type == NoblePhantasmType.EXCALIBUR
                || type == NoblePhantasmType.ARONDIGHT;
    }

    /**
     * Any type other than BALMUNG and ARONDIGHT, Excalibur included, gets the default tint.
     */
    private static int beamTint(NoblePhantasmType type) {
        return switch (type) {
            case BALMUNG -> BALMUNG_BEAM_TINT;
            case ARONDIGHT -> ARONDIGHT_BEAM_TINT;
            default -> EXCALIBUR_BEAM_TINT;
        };
    }

    /**
     * Spawns one straight beam from the eye along the look direction, with no block raytrace, then
     * sets the cooldown, swings and plays a sound. It returns false only when the entity type
     * cannot create an instance, and the caller turns that into a failed use.
     */
    private static boolean fireEnumaStyleBeam(Level level, net.minecraft.server.level.ServerPlayer player,
                                              InteractionHand hand, ItemStack stack,
                                              NoblePhantasmType type) {
        // When create returns null, the method returns before any cooldown or sound, so a failed
        // spawn costs the player nothing.
        BeamProjectile beam = NightmareEntityTypes.ENUMA_ELISH_BEAM.get().create(level);
        if (beam == null) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        // The look vector is normalized, so the endpoint lies exactly 52 blocks away: looking
        // along +X from an eye at (0, 64, 0) gives (52, 64, 0).
        Vec3 target = eye.add(player.getLookAngle().normalize().scale(PHANTASM_BEAM_RANGE));
        float damage = Math.max(PHANTASM_BEAM_DAMAGE_FLOOR,
                GilgameshArtifactsHelper.weaponDamage(stack, player, player) * PHANTASM_BEAM_DAMAGE_MULTIPLIER);

        beam.setOwner(player);
        // The beam does not follow the owner, so it stays where it was cast for its 12 ticks of
        // life.
        beam.setFollowingOwner(false);
        beam.setLife(PHANTASM_BEAM_LIFE_TICKS);
        beam.setDamage(damage);
        // Secondary damage and explosion radius are zeroed and the AP/MP costs set to 0, so only
        // the computed main damage is configured.
        beam.setSecondaryDamage(0.0F);
        beam.setExplosionRadius(0.0F);
        beam.setSize(PHANTASM_BEAM_SIZE);
        beam.setRange(PHANTASM_BEAM_RANGE);
        // Same mode value as the Megiddo beams below.
        beam.setMode(14);
        beam.setApCost(0);
        beam.setMpCost(0);
        beam.setPos(eye.x, eye.y, eye.z);
        beam.setTargetPos(target.x, target.y, target.z);
        // Dodge bypass is set only when the beam's damage source is a TensuraDamageSource; for any
        // other source it is skipped.
        if (beam.getDamageSource() instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
        }
        ManufacturerFusionHelper.setProjectileTint(beam, beamTint(type));
        // Attaches a one-count copy of the weapon to the beam, so the stored stack stays apart
        // from the stack still in the player's hand.
        GilgameshGenesisWeaponHelper.storeEntitySourceStack(beam, stack.copyWithCount(1));
        level.addFreshEntity(beam);

        // Cooldowns are keyed by item, so every stack of this Phantasm item shares the 40 ticks.
        player.getCooldowns().addCooldown(stack.getItem(), PHANTASM_BEAM_COOLDOWN_TICKS);
        player.swing(hand, true);
        // A null player argument plays the sound to everyone nearby, caster included. Balmung gets
        // a higher pitch, 1.15 against 0.95.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F,
                type == NoblePhantasmType.BALMUNG ? 1.15F : 0.95F);
        return true;
    }

    /**
     * Gathers up to nine targets and spawns one thin beam per target, aimed at its body center.
     * With no targets, it spawns a single beam toward the first block hit, or toward the 52-block
     * point when nothing is hit. The cooldown, swing and sound follow once per volley, and it
     * always returns true.
     */
    private static boolean fireMegiddoStyleBeam(Level level, net.minecraft.server.level.ServerPlayer player,
                                                InteractionHand hand, ItemStack stack) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 fallbackTarget = eye.add(look.scale(TRUE_NINE_LIVES_BEAM_RANGE));
        // pick uses partial tick 0 and ignores fluids; a MISS means no block lies within 52
        // blocks, so the far point on the look line is used instead.
        HitResult blockHit = player.pick(TRUE_NINE_LIVES_BEAM_RANGE, 0.0F, false);
        Vec3 fallbackAim = blockHit.getType() == HitResult.Type.MISS ? fallbackTarget : blockHit.getLocation();
        // One copy is shared by every beam in the volley rather than one copy per beam.
        ItemStack sourceStack = stack.copyWithCount(1);
        List<LivingEntity> targets = collectNineLivesTargets(player, eye, look);

        if (targets.isEmpty()) {
            spawnMegiddoLineBeam(level, player, sourceStack, eye, fallbackAim);
        } else {
            for (LivingEntity target : targets) {
                spawnMegiddoLineBeam(level, player, sourceStack, eye, targetCenter(target));
            }
        }

        player.getCooldowns().addCooldown(stack.getItem(), TRUE_NINE_LIVES_BEAM_COOLDOWN_TICKS);
        player.swing(hand, true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.MEGIDDO_SHOOT.get(), SoundSource.PLAYERS, 0.8F, 1.2F);
        return true;
    }

    /**
     * Configures one Megiddo bubble as a line beam from start to target with zero charge, chain
     * charge and MP cost. The start offset sits a quarter of the size below start: 0.05 × 0.25 =
     * 0.0125 blocks. Positions narrow from double to float for the offset and target setters.
     */
    private static void spawnMegiddoLineBeam(Level level, net.minecraft.server.level.ServerPlayer player,
                                             ItemStack sourceStack, Vec3 start, Vec3 target) {
        MegiddoBubbleEntity bubble = new MegiddoBubbleEntity(level, player);
        bubble.setSize(TRUE_NINE_LIVES_BEAM_SIZE);
        bubble.setLife(TRUE_NINE_LIVES_BEAM_LIFE_TICKS);
        bubble.setCharge(0);
        bubble.setChainCharge(0);
        bubble.setMpCost(0);
        bubble.setMode(14);
        bubble.setPos(start.x, start.y, start.z);
        bubble.setStartBeamOffset((float) start.x, (float) (start.y - bubble.getSize() * 0.25F), (float) start.z);
        bubble.setTargetPos((float) target.x, (float) target.y, (float) target.z);
        GilgameshGenesisWeaponHelper.storeEntitySourceStack(bubble, sourceStack);
        level.addFreshEntity(bubble);
    }

    /**
     * Builds the target list in order. The entity directly under the crosshair comes first when
     * the player can see it, then the nearest visible, living, non-allied, pickable entities
     * inside the cone and within 52 blocks fill the list up to nine.
     */
    private static List<LivingEntity> collectNineLivesTargets(Player player, Vec3 eye, Vec3 look) {
        List<LivingEntity> targets = new ArrayList<>(TRUE_NINE_LIVES_MAX_TARGETS);
        LivingEntity directTarget = raytraceLivingTarget(player, TRUE_NINE_LIVES_BEAM_RANGE);
        // The raytrace ignores blocks, so a line-of-sight check keeps an entity behind a wall from
        // becoming the direct target.
        if (directTarget != null && player.hasLineOfSight(directTarget)) {
            targets.add(directTarget);
        }

        // Squared distances avoid square roots: 52 × 52 = 2704.
        double maxDistanceSqr = TRUE_NINE_LIVES_BEAM_RANGE * TRUE_NINE_LIVES_BEAM_RANGE;
        // The inflated box is a cube around the player; the squared-distance test trims it to a
        // sphere around the eye.
        AABB searchBox = player.getBoundingBox().inflate(TRUE_NINE_LIVES_BEAM_RANGE);
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(LivingEntity.class, searchBox,
                entity -> entity.isAlive()
                        && entity != player
                        && !entity.isAlliedTo(player)
                        && entity.isPickable()
                        && player.hasLineOfSight(entity)
                        && eye.distanceToSqr(targetCenter(entity)) <= maxDistanceSqr
                        && inNineLivesCone(eye, look, entity));
        // Sorting by ascending squared distance from the eye means the nearest candidates win when
        // more than nine qualify.
        candidates.sort((a, b) -> Double.compare(
                eye.distanceToSqr(targetCenter(a)),
                eye.distanceToSqr(targetCenter(b))));

        for (LivingEntity candidate : candidates) {
            // The limit is checked before each add. For example, a direct target plus 12
            // candidates yields the direct target and the 8 nearest others.
            if (targets.size() >= TRUE_NINE_LIVES_MAX_TARGETS) {
                break;
            }
            // The direct target also passes the candidate filter, so skipping it here keeps the
            // same entity from being beamed twice.
            if (candidate == directTarget) {
                continue;
            }
            targets.add(candidate);
        }
        return targets;
    }

    /**
     * Compares the unit look vector with the unit direction to the target's center and accepts a
     * dot above 0.15. A target 10 blocks ahead and 10 to the side gives about 0.707 and is
     * accepted; one directly beside the player gives 0 and is rejected. A center within 0.001
     * blocks of the eye is accepted outright, so a zero vector is never normalized. The look
     * vector passed in must already be unit length.
     */
    private static boolean inNineLivesCone(Vec3 eye, Vec3 look, LivingEntity target) {
        Vec3 direction = targetCenter(target).subtract(eye);
        if (direction.lengthSqr() <= 1.0E-6) {
            return true;
        }
        return look.dot(direction.normalize()) > TRUE_NINE_LIVES_TARGET_CONE_DOT;
    }

    /**
     * Center is the feet position raised by half the bounding-box height; an entity 1.8 tall
     * standing at y 64 gives 64.9.
     */
    private static Vec3 targetCenter(LivingEntity target) {
        return target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
    }

    /**
     * Finds the closest living, non-allied, pickable entity along the look ray within reach, or
     * returns null. The search box is swept along the look and inflated by 1, so entities just
     * beside the ray are included. Blocks are not checked here, so callers test line of sight
     * themselves.
     */
    private static LivingEntity raytraceLivingTarget(Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(reach));
        AABB box = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0D);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player, eye, end, box,
                entity -> entity instanceof LivingEntity livingTarget
                        && livingTarget.isAlive()
                        && livingTarget != player
                        && !livingTarget.isAlliedTo(player)
                        && livingTarget.isPickable(),
                reach * reach);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    private static final class PhantasmSword extends TwoHandedSwordItem {
        private final NoblePhantasmType type;

        /**
         * The same stat group is passed twice, so the two stat sets TwoHandedSwordItem receives
         * are identical, with the given damage in both.
         */
        PhantasmSword(NoblePhantasmType type, int damage) {
            super(NightmareToolTiers.DIVINE_TOOLS,
                    damage, -2.5F, 2.0, 0.75, 20.0, 0.0, damage, -2.5F, 2.0, 0.75, 20.0, 0.0,
                    new Item.Properties().stacksTo(1).durability(10000));
            this.type = type;
        }

        @Override
        public Component getName(ItemStack stack) {
            return phantasmName(type, stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            super.appendHoverText(stack, context, lines, flag);
            appendPhantasmTooltip(type, stack, lines);
        }

        /**
         * Only a named beam caster gets the beam; an unnamed weapon or any other type falls back
         * to the superclass use. A use while on cooldown fails. Only the server spawns the beam.
         */
        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
            ItemStack stack = player.getItemInHand(usedHand);
            if (isBeamCaster(type) && NoblePhantasmHelper.isNamed(stack)) {
                if (player.getCooldowns().isOnCooldown(this)) {
                    return InteractionResultHolder.fail(stack);
                }
                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    if (!fireEnumaStyleBeam(level, serverPlayer, usedHand, stack, type)) {
                        return InteractionResultHolder.fail(stack);
                    }
                    return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
                }
                // On the client, reporting success plays the hand response while the server does
                // the actual spawn.
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }
            return super.use(level, player, usedHand);
        }
    }

    private static final class PhantasmStaff extends TwoHandedSwordItem {
        private final NoblePhantasmType type;

        PhantasmStaff(NoblePhantasmType type) {
            // Staves use fixed damage 95 for every staff type, with the same stat group passed
            // twice.
            super(NightmareToolTiers.DIVINE_TOOLS, 95, -2.5F, 1.5, 0.5, 10.0, 0.0, 95, -2.5F, 1.5, 0.5, 10.0, 0.0,
                    new Item.Properties().stacksTo(1).durability(10000));
            this.type = type;
        }

        @Override
        public Component getName(ItemStack stack) {
            return phantasmName(type, stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            super.appendHoverText(stack, context, lines, flag);
            appendPhantasmTooltip(type, stack, lines);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
            ItemStack stack = player.getItemInHand(usedHand);
            // Only a named Merlin's staff has an active use; every other staff, or an unnamed one,
            // falls back to the superclass.
            if (type == NoblePhantasmType.MERLINS_STAFF && NoblePhantasmHelper.isNamed(stack)) {
                if (player.getCooldowns().isOnCooldown(this)) {
                    return InteractionResultHolder.fail(stack);
                }
                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    NoblePhantasmAbilities.manifestGarden(serverPlayer);
                    // 1200 ticks is one minute at 20 ticks per second. It is set only on the
                    // server after the garden is manifested.
                    player.getCooldowns().addCooldown(this, 1200);
                    player.swing(usedHand, true);
                }
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }
            return super.use(level, player, usedHand);
        }
    }

    /**
     * One-handed blade for the SWORD and DAGGER kinds, with damage and speed taken from create; it
     * has no active use of its own.
     */
    private static final class PhantasmBlade extends TensuraSwordItem {
        private final NoblePhantasmType type;

        PhantasmBlade(NoblePhantasmType type, int damage, float speed) {
            super(NightmareToolTiers.DIVINE_TOOLS, damage, speed, 0.0, 0.5, 15.0, 0.0,
                    new Item.Properties().stacksTo(1).durability(10000));
            this.type = type;
        }

        @Override
        public Component getName(ItemStack stack) {
            return phantasmName(type, stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            super.appendHoverText(stack, context, lines, flag);
            appendPhantasmTooltip(type, stack, lines);
        }
    }

    /**
     * Keeps vanilla shield blocking and changes only the name and tooltip.
     */
    private static final class PhantasmShield extends net.minecraft.world.item.ShieldItem {
        private final NoblePhantasmType type;

        PhantasmShield(NoblePhantasmType type) {
            super(new Item.Properties().stacksTo(1).durability(10000));
            this.type = type;
        }

        @Override
        public Component getName(ItemStack stack) {
            return phantasmName(type, stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            super.appendHoverText(stack, context, lines, flag);
            appendPhantasmTooltip(type, stack, lines);
        }
    }

    /**
     * Behaves as a vanilla crossbow except for a named True Nine Lives, whose use fires the
     * Megiddo volley instead of loading a bolt.
     */
    private static final class PhantasmCrossbow extends net.minecraft.world.item.CrossbowItem {
        private final NoblePhantasmType type;

        PhantasmCrossbow(NoblePhantasmType type) {
            super(new Item.Properties().stacksTo(1).durability(10000));
            this.type = type;
        }

        @Override
        public Component getName(ItemStack stack) {
            return phantasmName(type, stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            super.appendHoverText(stack, context, lines, flag);
            appendPhantasmTooltip(type, stack, lines);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
            ItemStack stack = player.getItemInHand(usedHand);
            if (type == NoblePhantasmType.TRUE_NINE_LIVES && NoblePhantasmHelper.isNamed(stack)) {
                if (player.getCooldowns().isOnCooldown(this)) {
                    return InteractionResultHolder.fail(stack);
                }
                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    if (!fireMegiddoStyleBeam(level, serverPlayer, usedHand, stack)) {
                        return InteractionResultHolder.fail(stack);
                    }
                    return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
                }
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }
            return super.use(level, player, usedHand);
        }
    }

    /**
     * Charges like a trident but throws a flying-weapon projectile carrying a copy of the stack.
     * The spear stays in the hand and loses 1 durability per throw, and throwing does not depend
     * on the spear being named.
     */
    private static final class PhantasmSpear extends TridentItem {
        private final NoblePhantasmType type;

        PhantasmSpear(NoblePhantasmType type) {
            super(new Item.Properties().stacksTo(1).durability(10000));
            this.type = type;
        }

        @Override
        public Component getName(ItemStack stack) {
            return phantasmName(type, stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            super.appendHoverText(stack, context, lines, flag);
            appendPhantasmTooltip(type, stack, lines);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
            // Holding starts the charge and the throw happens on release. Returning consume leaves
            // the held stack unchanged.
            player.startUsingItem(usedHand);
            return InteractionResultHolder.consume(player.getItemInHand(usedHand));
        }

        @Override
        public void releaseUsing(ItemStack stack, Level level, LivingEntity livingEntity, int timeLeft) {
            if (!(livingEntity instanceof Player player)) {
                return;
            }
            // Charge time is the full use duration minus what is left. For example, with a use
            // duration of 72000 ticks, a release at 71985 left means 15 ticks of charge, which
            // clears the 10-tick minimum.
            int charged = this.getUseDuration(stack, livingEntity) - timeLeft;
            // A short charge or an active cooldown returns early, so no throw, cooldown, stat or
            // swing happens.
            if (charged < PHANTASM_SPEAR_MIN_CHARGE_TICKS || player.getCooldowns().isOnCooldown(this)) {
                return;
            }
            if (!level.isClientSide()) {
                ItemStack thrownStack = stack.copyWithCount(1);
                // Damage comes from the thrown copy, but never less than 24.
                float damage = Math.max(PHANTASM_SPEAR_DAMAGE_FLOOR,
                        GilgameshArtifactsHelper.weaponDamage(thrownStack, player, player));
                NightmareFlyingWeaponProjectile projectile =
                        NightmareFlyingWeaponProjectile.create(level, player, thrownStack, damage);
                // Gravity is turned on so the spear arcs over distance instead of flying straight.
                projectile.setNoGravity(false);
                // Spawns slightly below eye height so the projectile leaves from roughly the hand
                // rather than the camera.
                projectile.setPos(player.getX(), player.getEyeY() - 0.1D, player.getZ());
                projectile.shootFromRotation(player, player.getXRot(), player.getYRot(),
                        0.0F, PHANTASM_SPEAR_VELOCITY, PHANTASM_SPEAR_INACCURACY);
                level.addFreshEntity(projectile);
                stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            // Cooldown, stat and swing run on both sides, so the client shows the cooldown without
            // waiting for the server.
            player.getCooldowns().addCooldown(this, PHANTASM_SPEAR_COOLDOWN_TICKS);
            player.awardStat(Stats.ITEM_USED.get(this));
            player.swing(player.getUsedItemHand(), true);
        }
    }

    /**
     * A plain single-stack item with no durability and no active use. Its tooltip shows only the
     * Phantasm lines, because super is not called.
     */
    private static final class PhantasmRelic extends Item {
        private final NoblePhantasmType type;

        PhantasmRelic(NoblePhantasmType type) {
            super(new Item.Properties().stacksTo(1));
            this.type = type;
        }

        @Override
        public Component getName(ItemStack stack) {
            return phantasmName(type, stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            appendPhantasmTooltip(type, stack, lines);
        }
    }

    /**
     * Holds a spell list and a selected spell read through NoblePhantasmGrimoires, and shows them
     * in the tooltip.
     */
    private static final class PhantasmGrimoire extends Item {
        private final NoblePhantasmType type;

        PhantasmGrimoire(NoblePhantasmType type) {
            super(new Item.Properties().stacksTo(1));
            this.type = type;
        }

        @Override
        public Component getName(ItemStack stack) {
            return phantasmName(type, stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            appendPhantasmTooltip(type, stack, lines);
            if (type == NoblePhantasmType.BOOK_OF_EIBON) {
                // Nihility is cast to int, so the fractional part is dropped in the tooltip.
                lines.add(Component.translatable("trnightmare.phantasm.nihility",
                        (int) NoblePhantasmGrimoires.nihility(stack)).withStyle(ChatFormatting.DARK_PURPLE));
            }
            // Lists every spell of the grimoire, highlighting the selected one.
            int selected = NoblePhantasmGrimoires.selectedSpell(stack);
            // The selected value is compared to list indexes, so a selection outside 0 to size − 1
            // highlights no entry.
            List<NoblePhantasmGrimoires.Spell> spells = NoblePhantasmGrimoires.spells(type);
            for (int i = 0; i < spells.size(); i++) {
                NoblePhantasmGrimoires.Spell spell = spells.get(i);
                lines.add(Component.translatable(
                        i == selected ? "trnightmare.phantasm.spell.selected"
                                : "trnightmare.phantasm.spell.entry",
                        Component.translatable(spell.nameKey()))
                        .withStyle(i == selected ? ChatFormatting.LIGHT_PURPLE
                                : ChatFormatting.DARK_PURPLE));
            }
        }

        // Sneak-use cycles the selected spell; plain use casts it and applies the returned cooldown.
        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
            ItemStack stack = player.getItemInHand(usedHand);
            // The client only reports success; cycling and casting happen on the server.
            if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) {
                return InteractionResultHolder.sidedSuccess(stack, true);
            }
            // Cycling ignores the cooldown, so a player can change spells while the grimoire is
            // cooling down.
            if (player.isShiftKeyDown()) {
                NoblePhantasmGrimoires.cycle(serverPlayer, stack, type);
                return InteractionResultHolder.success(stack);
            }
            if (player.getCooldowns().isOnCooldown(this)) {
                return InteractionResultHolder.fail(stack);
            }
            // cast returns the cooldown in ticks; zero or less counts as a failed cast, and no
            // cooldown or swing is applied.
            int cooldown = NoblePhantasmGrimoires.cast(serverPlayer, stack, type);
            if (cooldown <= 0) {
                return InteractionResultHolder.fail(stack);
            }
            player.getCooldowns().addCooldown(this, cooldown);
            player.swing(usedHand, true);
            return InteractionResultHolder.success(stack);
        }
    }
}
