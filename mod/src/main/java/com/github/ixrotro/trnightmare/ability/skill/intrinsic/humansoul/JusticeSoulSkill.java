/*
 * Implements a toggled soul skill with two modes, selected through the mode methods and dispatched
 * in onPressed. While the skill is toggled, onToggleOn adds attribute bonuses that onToggleOff
 * removes, and onTick switches the skill off when energy runs out. In revolver mode, a press
 * either puts a marked revolver item in an empty hand or fires the verdict. Both the verdict and
 * fireShot get their geometry from resolvePath, deal damage through strike, and draw a beam entity
 * with particles. Warp-shot mode only adds or removes a WARP_SHOT modifier; findWarpTarget reads
 * that modifier during resolvePath to turn a plain hitscan into a shot that appears behind the
 * target.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.entity.soul.JusticeBeamEntity;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Justice Soul: attribute passives while toggled, a summoned revolver whose shots are hitscan
 * beams, a verdict beam with an impact burst, and a warp-shot toggle. Numbers come from
 * {@link NightmareIntrinsicSkillConfig}.
 */
public class JusticeSoulSkill extends HumanSoulSkill {
    /**
     * Read once when the class loads, so config values seen by every method are those present at
     * class load.
     */
    public static final NightmareIntrinsicSkillConfig.JusticeSoul CONFIG = loadConfig();

    /**
     * If the config is missing, a default section is returned but not stored anywhere. If only the
     * JusticeSoul section is missing, a default is created and written back into the registered
     * config so later reads share it.
     */
    private static NightmareIntrinsicSkillConfig.JusticeSoul loadConfig() {
        NightmareIntrinsicSkillConfig cfg = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (cfg == null) return new NightmareIntrinsicSkillConfig.JusticeSoul();
        if (cfg.JusticeSoul == null) cfg.JusticeSoul = new NightmareIntrinsicSkillConfig.JusticeSoul();
        return cfg.JusticeSoul;
    }

    /**
     * Mode indices used by getModes, nextMode, getModeId, getMagiculeCost and onPressed.
     */
    public static final int MODE_REVOLVER = 0;
    public static final int MODE_WARP_SHOT = 1;

    /**
     * Shared modifier id for every attribute this skill adds, so each removal, and the warp-shot
     * check in toggleWarpShot, finds exactly this skill's modifier.
     */
    private static final ResourceLocation JUSTICE = ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_justice");

    /** Minimum barrier-bypass level given to this skill's damage. */
    @SuppressWarnings("FieldCanBeLocal")
    private static final float BARRIER_BYPASS = 10F;

    /** Item cooldown put on the revolver after it is summoned. */
    private static final int SUMMON_COOLDOWN_TICKS = 10;
    /** Beam width of a revolver shot. */
    private static final float SHOT_WIDTH = 0.35F;

    /** Beam lifetime of a revolver shot, in ticks. */
    private static final int SHOT_LIFETIME = 8;

    /** Beam width of the verdict, much wider than a shot. */
    private static final float VERDICT_WIDTH = 0.9F;

    /** Beam lifetime of the verdict, in ticks. */
    private static final int VERDICT_LIFETIME = 14;

    /** Hitscan hit slack, in blocks, for the aim ray against target bounding boxes. */
    private static final double HIT_MARGIN = 0.3;

    /** Yellow dust used for beam trails and the verdict burst. */
    private static final DustParticleOptions YELLOW_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.9F, 0.1F), 1.4F);

    @Override
    public SoulTrait soul() {
        return SoulTrait.JUSTICE;
    }

    @Override
    public int soulColor() {
        return 0xFFFF00;
    }

    // ---- modes ----

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * With only two modes, the reverse flag makes no difference: any current mode other than
     * revolver cycles back to revolver.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return currentMode == MODE_REVOLVER ? MODE_WARP_SHOT : MODE_REVOLVER;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode index other than MODE_WARP_SHOT gets the revolver id.
        return mode == MODE_WARP_SHOT ? "soul_justice.warp_shot" : "soul_justice.revolver";
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only the revolver mode has a press cost; warp-shot energy is checked when a shot warps.
        return mode == MODE_REVOLVER ? CONFIG.magiculeCostWeapon : 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery value blocks toggling; zero or more allows it.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking only while toggled limits the energy check in onTick to the time the passives
        // are active.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // When the check reports no energy, the toggle is cleared and onToggleOff is called
        // explicitly so the attribute modifiers from onToggleOn are removed in the same tick.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0, 0.25f)) {
            entity.sendSystemMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
            instance.setToggled(false);
            instance.onToggleOff(entity);
        }
    }

    // ---- passives ----

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The presence and space-boost changes are paired with the remove calls in onToggleOff
        // using the same config values; the other four modifiers are keyed by JUSTICE and removed
        // by that id.
        AttributeHelper.addPresenceSense(entity, CONFIG.presenceSense);
        AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.SPACE_BOOST, CONFIG.spaceBoost);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, JUSTICE, 1, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, JUSTICE, CONFIG.meleeDodge, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, JUSTICE, CONFIG.projectileDodge, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, JUSTICE, CONFIG.dodgeNegation, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // The WARP_SHOT modifier is left in place here; it is toggled separately and removed only
        // in onForgetSkill or by toggleWarpShot.
        AttributeHelper.removePresenceSense(entity, CONFIG.presenceSense);
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.SPACE_BOOST, CONFIG.spaceBoost);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, JUSTICE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, JUSTICE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, JUSTICE);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, JUSTICE);
    }

    // ---- active: mode-dependent ----

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int slot, int mode) {
        Level level = entity.level();

        // Warp-shot mode costs nothing on the press (getMagiculeCost returns 0) and skips the
        // energy check below.
        if (mode == MODE_WARP_SHOT) {
            toggleWarpShot(entity);
            return;
        }

        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        Item revolver = NightmareTools.JUSTICE_REVOLVER.get();
        // Either hand counts as armed, so a revolver held in the off hand still lets the press
        // fire the verdict.
        boolean hasRevolver = entity.getMainHandItem().is(revolver) || entity.getOffhandItem().is(revolver);

        // Not armed and nothing in verdict range: the press summons the revolver.
        if (!hasRevolver && ObjectSelectionHelper.getTargetingEntity(entity, CONFIG.verdictTargetRange, 0, false, false) == null) {
            // The main hand is preferred. The off hand is used only when the main hand is
            // occupied, and if both are occupied the press does nothing.
            InteractionHand hand;
            if (entity.getMainHandItem().isEmpty()) {
                hand = InteractionHand.MAIN_HAND;
            } else if (entity.getOffhandItem().isEmpty()) {
                hand = InteractionHand.OFF_HAND;
            } else {
                return; // both hands full
            }
            // The short item cooldown applies only to players, since other living entities have no
            // item cooldown tracker.
            if (entity instanceof Player player) player.getCooldowns().addCooldown(revolver, SUMMON_COOLDOWN_TICKS);
            entity.setItemInHand(hand, createRevolver(revolver, instance));
            entity.swing(hand, true);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.2F);
            return;
        }

        // Reached when the entity is armed or when a target is in verdict range, so a target in
        // range fires the verdict even without a revolver in hand. The cooldown is chosen by
        // mastery and set for this mode.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(instance.isMastered(entity) ? CONFIG.verdictCooldownMastered : CONFIG.verdictCooldown, mode);
        fireVerdict(instance, entity);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    /** Toggles this skill's warp-shot attribute modifier on or off. */
    private static void toggleWarpShot(LivingEntity entity) {
        // The modifier's presence decides the direction. When present it is removed with an uncast
        // sound; when absent it is added, and the cast sound plays only if the add call reports
        // success.
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        if (attribute == null) return;
        Level level = entity.level();
        if (attribute.getModifier(JUSTICE) != null) {
            AttributeHelper.removeAttributeIfCorrect(entity, TensuraAttributes.WARP_SHOT, JUSTICE, CONFIG.warpShot);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_UNCAST.get(), TensuraSkill.ABILITY_SOUND, 1, 1);
        } else if (AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.WARP_SHOT, JUSTICE, CONFIG.warpShot, AttributeModifier.Operation.ADD_VALUE)) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 1, 1);
        }
    }

    private static ItemStack createRevolver(Item revolver, ManasSkillInstance instance) {
        ItemStack stack = new ItemStack(revolver);
        stack.set(TensuraDataComponents.DUMMY_ITEM.get(), true);
        // A sub-instance stores its parent skill's registry name, so the item records the owning
        // top-level skill rather than the sub-skill.
        stack.set(TensuraDataComponents.SKILL.get(), instance.isSubInstance() ? instance.getParentSkill().getRegistryName() : instance.getSkillId());
        return stack;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Needed because the warp-shot modifier outlives the toggle; without this it would stay on
        // an entity that no longer has the skill.
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        if (attribute != null && attribute.getModifier(JUSTICE) != null) {
            attribute.removeModifier(JUSTICE);
        }
    }

    // ---- shared ability damage ----

    /** Whether the damage source was created by this skill. */
    public static boolean isJusticeDamage(DamageSource source) {
        // Both checks are required: the source must be a TensuraDamageSource that carries an
        // ability instance, and that instance's skill must be this class or a subclass.
        return source instanceof TensuraDamageSource tensura && tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() instanceof JusticeSoulSkill;
    }

    /**
     * One revolver shot: every target on the beam path takes the magic hit plus the spatial hit,
     * then the beam and its trail are shown.
     */
    public void fireShot(ManasSkillInstance instance, LivingEntity shooter, boolean rightHand) {
        // Unlike the verdict, a shot's magic damage depends on mastery; the spatial hit in strike
        // uses the same config value either way.
        float damage = instance.isMastered(shooter) ? CONFIG.magicDamageMastered : CONFIG.magicDamage;
        // The muzzle only sets where the beam is drawn; hits come from the eye ray, or from the
        // warp target, inside resolvePath.
        BeamPath path = resolvePath(shooter, muzzle(shooter, rightHand));
        for (LivingEntity target : path.hits()) {
            strike(instance, shooter, target, damage, MODE_REVOLVER);
        }
        // The beam is drawn from visualFrom, which is behind the target on a warp shot, so the
        // visual does not start at the shooter in that case.
        JusticeBeamEntity.spawn(shooter.level(), path.visualFrom(), path.to(), SHOT_WIDTH, SHOT_LIFETIME);
        // Density 4 places trail dust roughly every 4 blocks; the verdict uses 2 for a denser
        // trail.
        sparkle(shooter.level(), path, 4);
        shooter.level().playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                SoundEvents.BEACON_DEACTIVATE, TensuraSkill.ABILITY_SOUND, 0.7F, 1.8F);
        shooter.level().playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                SoundEvents.BLAZE_SHOOT, TensuraSkill.ABILITY_SOUND, 0.5F, 1.4F);
    }

    /**
     * The verdict: one wide beam whose targets, plus every non-ally within the burst radius
     * of the impact point, take the same paired magic and spatial hits as a shot.
     */
    private void fireVerdict(ManasSkillInstance instance, LivingEntity shooter) {
        // The verdict always comes from the main-arm side, while fireShot lets the caller choose
        // the side.
        BeamPath path = resolvePath(shooter, muzzle(shooter, shooter.getMainArm() == HumanoidArm.RIGHT));

        // A LinkedHashSet keeps beam hits first and merges them with burst victims, so a target on
        // the beam that is also inside the burst is struck only once.
        Set<LivingEntity> struck = new LinkedHashSet<>(path.hits());
        double radius = CONFIG.verdictBurstRadius;
        // The box query is a cube around the impact point, and the distance check trims it to a
        // sphere. With radius 4, a target at offset (4,4,4) is about 6.9 blocks away and is
        // excluded.
        struck.addAll(shooter.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(path.to(), path.to()).inflate(radius),
                target -> target.isAlive() && !SoulAllies.isAlly(shooter, target)
                        && target.distanceToSqr(path.to()) <= radius * radius));

        for (LivingEntity target : struck) {
            // Each verdict target gets the fixed verdict magic damage plus the usual spatial
            // damage; the damage sources are built with MODE_REVOLVER.
            strike(instance, shooter, target, CONFIG.verdictMagicDamage, MODE_REVOLVER);
        }

        Level level = shooter.level();
        JusticeBeamEntity.spawn(level, path.visualFrom(), path.to(), VERDICT_WIDTH, VERDICT_LIFETIME);
        sparkle(level, path, 2);
        // Particles are sent only from the server side, where sendParticles exists; the sounds
        // below run on either side.
        if (level instanceof ServerLevel server) {
            Vec3 impact = path.to();
            server.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z,
                    1, 0, 0, 0, 0.0D);
            server.sendParticles(ParticleTypes.END_ROD, impact.x, impact.y, impact.z,
                    40, radius * 0.3, radius * 0.3, radius * 0.3, 0.15D);
            server.sendParticles(YELLOW_DUST, impact.x, impact.y, impact.z,
                    60, radius * 0.4, radius * 0.4, radius * 0.4, 0.0D);
        }
        level.playSound(null, path.to().x, path.to().y, path.to().z,
                SoundEvents.GENERIC_EXPLODE.value(), TensuraSkill.ABILITY_SOUND, 1.2F, 1.5F);
        level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                SoundEvents.BEACON_POWER_SELECT, TensuraSkill.ABILITY_SOUND, 1.0F, 1.6F);
    }

    private void strike(ManasSkillInstance instance, LivingEntity shooter, LivingEntity target, float magicDamage, int mode) {
        // Two separate sources are made so that each hit carries its own damage type. Only the
        // spatial one is tagged with the space element and the spiritual magic type.
        DamageSource magic = uncancellable(createSource(instance, shooter, TensuraDamageTypes.BULLET_MAGIC, mode));
        DamageSource spatial = uncancellable(createSource(instance, shooter, TensuraDamageTypes.SPACE_ELEMENTAL, mode));
        TensuraDamageSource spatialView = (TensuraDamageSource) spatial;
        spatialView.tensura$setElement(Element.SPACE);
        spatialView.tensura$setMagicType(Magic.MagicType.SPIRITUAL);
        // Both hits land in the same tick, so invulnerability frames are reset before each.
        target.invulnerableTime = 0;
        target.hurt(magic, magicDamage);
        target.invulnerableTime = 0;
        target.hurt(spatial, CONFIG.spatialDamage);
    }

    /** Makes the source bypass dodges and raises its barrier bypass level to at least {@link #BARRIER_BYPASS}. */
    private static DamageSource uncancellable(DamageSource source) {
        TensuraDamageSource tds = (TensuraDamageSource) source;
        tds.tensura$setDodgeBypass();
        // Math.max only ever raises the level: an existing 3 becomes 10, while an existing 15
        // stays 15.
        tds.tensura$setBarrierBypassLevel(Math.max(tds.tensura$getBarrierBypassLevel(), BARRIER_BYPASS));
        return source;
    }

    /** Beam origin: the dragon-form mouth if there is one, else beside the head, 60 degrees to the chosen side, just below eye height. */
    private static Vec3 muzzle(LivingEntity shooter, boolean rightHand) {
        // When DragonFormCast supplies a mouth position it replaces the hand offset entirely, so
        // the rightHand choice has no effect in dragon form.
        Vec3 mouth = DragonFormCast.mouth(shooter, 1.0F);
        if (mouth != null) return mouth;

        // The angle is head yaw plus or minus 60 degrees, and the point lies half the bounding-box
        // width away along that angle. At yaw 0 with the right hand and width 0.6, the offset is
        // 0.3, giving x minus 0.26 and z plus 0.15.
        float side = shooter.yHeadRot + (rightHand ? 60.0F : -60.0F);
        float angleRad = side * Mth.DEG_TO_RAD;
        double offset = shooter.getBbWidth() * 0.5D;
        return new Vec3(
                shooter.getX() - offset * Mth.sin(angleRad),
                shooter.getEyeY() - 0.2D,
                shooter.getZ() + offset * Mth.cos(angleRad));
    }

    /**
     * Resolves a shot's path. With a warp target, the beam starts 1.5 blocks behind the target
     * (plus half its width) and hits only that target. Otherwise the look ray from the eyes is
     * clipped at blocks and every non-ally whose slightly inflated box crosses it is hit.
     */
    private static BeamPath resolvePath(LivingEntity shooter, Vec3 muzzle) {
        LivingEntity warpTarget = findWarpTarget(shooter);
        if (warpTarget != null) {
            // The impact point is the vertical centre of the target's box.
            Vec3 to = warpTarget.position().add(0, warpTarget.getBbHeight() / 2.0D, 0);
            // Subtracting the target's level view direction puts the beam start behind it. A
            // target 0.6 wide gets 1.5 + 0.3 = 1.8 blocks.
            Vec3 visualFrom = to.subtract(warpTarget.calculateViewVector(0, warpTarget.getViewYRot(1)).scale(1.5D + warpTarget.getBbWidth() / 2.0D));
            if (shooter.level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.REVERSE_PORTAL, muzzle.x, muzzle.y, muzzle.z, 12, 0.1D, 0.1D, 0.1D, 0.05D);
                server.sendParticles(ParticleTypes.REVERSE_PORTAL, visualFrom.x, visualFrom.y, visualFrom.z, 20, 0.2D, 0.2D, 0.2D, 0.05D);
            }
            // A warp shot ignores blocks and any other entities, and hits only the chosen target.
            return new BeamPath(visualFrom, to, Set.of(warpTarget));
        }

        Level level = shooter.level();
        Vec3 eye = shooter.getEyePosition();
        // The ray runs from the eyes, not the muzzle, and stops at the first block collider;
        // fluids do not stop it. If nothing is hit, end is the point at full beam range.
        Vec3 end = level.clip(new ClipContext(eye, eye.add(shooter.getViewVector(1).scale(CONFIG.beamRange)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).getLocation();

        Set<LivingEntity> hits = new LinkedHashSet<>();
        // The query box is the eye-to-end box grown by 1 block, which keeps the query small. The
        // exact test is whether the segment crosses each candidate's box grown by HIT_MARGIN, so a
        // near miss within 0.3 blocks still counts.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.0D),
                target -> target != shooter && target.isAlive() && !SoulAllies.isAlly(shooter, target)
                        && target.getBoundingBox().inflate(HIT_MARGIN).clip(eye, end).isPresent())) {
            hits.add(target);
        }
        // The beam is drawn from the muzzle but tested from the eye, so its visual and hit lines
        // differ slightly.
        return new BeamPath(muzzle, end, hits);
    }

    /** Warp-shot active + aimed living non-ally + magicule affordability, or null for a plain hitscan. */
    private static LivingEntity findWarpTarget(LivingEntity shooter) {
        // The checks run from cheapest to costliest. Sneaking, a non-positive WARP_SHOT value or a
        // teleport block each return null before any target search is made.
        if (shooter.isShiftKeyDown()) return null;
        if (shooter.getAttributeValue(TensuraAttributes.WARP_SHOT) <= 0) return null;
        if (SkillUtils.shouldCancelTeleportation(shooter)) return null;
        // The target search is limited to the configured warp distance; 0.5 is passed as an extra
        // tolerance argument.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, shooter, CONFIG.warpShotDistance, 0.5D, false, false, false);
        if (target == null || !target.isAlive() || SoulAllies.isAlly(shooter, target)) return null;
        // If the warp cost is not affordable, the shot falls back to a plain hitscan instead of
        // failing.
        return EnergyHelper.isOutOfEnergy(shooter, 0.0, CONFIG.magiculeCostWarpShot) ? null : target;
    }

    /** Yellow dust particles spaced along the beam's visual path. */
    private static void sparkle(Level level, BeamPath path, int density) {
        if (!(level instanceof ServerLevel server)) return;
        Vec3 from = path.visualFrom();
        Vec3 to = path.to();
        // The density argument is the spacing in blocks. A 20-block path with density 4 gives 5
        // steps and 6 particles, and a path shorter than the spacing still gets 1 step and 2
        // particles, one at each end.
        int steps = Math.max(1, (int) (to.subtract(from).length() / density));
        for (int i = 0; i <= steps; i++) {
            // Because the loop includes i equal to steps, the last particle lands exactly on the
            // impact point.
            Vec3 point = from.add(to.subtract(from).scale(i / (double) steps));
            server.sendParticles(YELLOW_DUST, point.x, point.y, point.z, 1, 0.08D, 0.08D, 0.08D, 0.0D);
        }
    }

    /** visualFrom is where the beam is drawn from; to is the impact point. */
    private record BeamPath(Vec3 visualFrom, Vec3 to, Set<LivingEntity> hits) {}
}
