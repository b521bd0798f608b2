/*
 * Ties Vampirism minions to Tensura energy, skills and health on the logical server. A living
 * post-tick hook keeps each minion's EP and magicule in range and drives vampire EP evolution. For
 * minions that have a Tensura name or a stored lord id, it also runs vitality, gravity chasing,
 * unique and mob skill logic and a rotating skill toggle. Join handling binds the minion to its
 * lord, scales health, applies any offline progress and seeds EP. Death and drop events grant EP,
 * sometimes copy skills and strip Tensura items. A per-player minute tick pays passive gains to
 * loaded named minions or queues them in VampirismMinionOfflineProgress.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.mixin.MinionEntityInvoker;

import de.teamlapen.vampirism.api.entity.player.ILordPlayer;
import de.teamlapen.vampirism.command.arguments.MinionArgument;
import de.teamlapen.vampirism.entity.minion.HunterMinionEntity;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import de.teamlapen.vampirism.entity.minion.VampireMinionEntity;
import de.teamlapen.vampirism.entity.minion.management.PlayerMinionController;
import de.teamlapen.vampirism.world.MinionWorldData;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class VampirismMinionTensuraEvents {
    /**
     * At the standard 20 ticks per second, this means one skill toggle change every 5 seconds.
     */
    private static final int TOGGLE_INTERVAL_TICKS = 100;

    /**
     * 1200 ticks is one minute, matching the per-minute gain constants below.
     */
    private static final int PASSIVE_INTERVAL_TICKS = 1200;
    private static final double MASTERY_PER_MINUTE = 10.0;
    private static final double EP_PER_MINUTE = 100.0;
    /** Vampire minions: Minecraft max HP = Tensura max spiritual health × this factor (see {@link #applyVampireMinionHpScaleFromSpiritual}). */
    private static final double VAMPIRE_MINION_HP_PER_MAX_SHP = 15.0;

    static {
        // Runs once when the class is initialised, so calling bootstrap is enough to register the
        // hook.
        EntityEvents.LIVING_POST_TICK.register(VampirismMinionTensuraEvents::onLivingPostTick);
    }

    private VampirismMinionTensuraEvents() {}

    private static Optional<ILordPlayer> minionLord(MinionEntity minion) {
        return minion.getLordOpt().map(v -> (ILordPlayer) v);
    }

    private static Optional<Player> minionLordPlayer(MinionEntity minion) {
        return minionLord(minion).map(ILordPlayer::getPlayer);
    }

    /**
     * Checks the stored lord id first, which works even when the lord is offline. It then falls
     * back to the lord player object.
     */
    public static boolean minionLordIs(MinionEntity<?> minion, Player player) {
        UUID pid = player.getUUID();
        if (((MinionEntityInvoker) minion).trnightmare$getLordId().filter(pid::equals).isPresent()) {
            return true;
        }
        return minionLordPlayer(minion).filter(p -> p.getUUID().equals(pid)).isPresent();
    }

    /**
     * Empty on purpose: calling it forces class initialisation, which runs the static
     * registration.
     */
    public static void bootstrap() {}

    private static void onLivingPostTick(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (!(entity instanceof MinionEntity) ) {
            return;
        }
        MinionEntity minion = (MinionEntity) entity;

        // Runs for every server-side minion, before the Tensura gate below.
        ensureMinionEnergyBaseline(minion);

        if (entity instanceof VampireMinionEntity vm && entity.tickCount % 40 == 0) {
            VampireMinionEpEvolution.tick(vm);
        }

        // Only minions with a Tensura name or a stored lord id get the combat, skill and vitality
        // logic.
        boolean tensuraCombat = TensuraVampirismMinionExistence.hasTensuraName(entity)
                || ((MinionEntityInvoker) minion).trnightmare$getLordId().isPresent();
        if (!tensuraCombat) {
            return;
        }

        if (entity instanceof VampireMinionEntity vm) {
            tickVampireMinionVitality(vm);
        }

        tickGravityManipulationChase(minion);

        VampirismMinionUniqueSkillSupport.tick(minion);

        VampirismMinionMobSkillCombat.tick(minion);

        // Everything past this point runs once per toggle interval.
        if (entity.tickCount % TOGGLE_INTERVAL_TICKS != 0) {
            return;
        }

        // A hunter minion whose lord is online and training minions copies the lord's toggles and
        // skips the rotation.
        if (minion instanceof HunterMinionEntity h) {
            ServerPlayer sp = minionLordPlayer(minion)
                    .filter(p -> p instanceof ServerPlayer)
                    .map(p -> (ServerPlayer) p)
                    .orElse(null);
            if (sp != null && MinionSkillCompatHelper.isHunterLordTrainingMinions(sp)) {
                MinionSkillCompatHelper.syncHunterMinionTogglesFromLord(sp, h);
                return;
            }
        }

        List<ManasSkillInstance> toggleable = MinionSkillCompatHelper.toggleableSkillsForMinionAi(entity);
        if (toggleable.isEmpty()) {
            return;
        }
        int n = toggleable.size();
        // The rotation start moves one step per interval. For example, at tickCount 700 with 3
        // skills, base is 7 % 3 = 1, so indices 1, 2 and 0 are tried. Only the first skill that
        // can be flipped is changed.
        int base = (entity.tickCount / TOGGLE_INTERVAL_TICKS) % n;
        for (int o = 0; o < n; o++) {
            ManasSkillInstance inst = toggleable.get((base + o) % n);
            boolean on = !inst.isToggled();
            // Switching a skill on needs canInteractSkill, but switching off is always allowed. A
            // skill that cannot be enabled passes the turn to the next one.
            if (on && !inst.canInteractSkill(entity)) {
                continue;
            }
            inst.setToggled(on);
            if (on) {
                inst.getSkill().onToggleOn(inst, entity);
            } else {
                inst.getSkill().onToggleOff(inst, entity);
            }
            break;
        }
    }

    /**
     * Keeps vampire minion MC max HP aligned with Tensura max spiritual (HP = maxSHP × {@link #VAMPIRE_MINION_HP_PER_MAX_SHP}),
     * and heals over time (1% max HP and SHP per second).
     */
    private static void tickVampireMinionVitality(VampireMinionEntity minion) {
        // Runs once a second at 20 ticks per second.
        if (minion.tickCount % 20 != 0) {
            return;
        }
        AttributeInstance maxHpAttr = minion.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance maxShpAttr = minion.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maxHpAttr != null && maxShpAttr != null) {
            double maxShp = maxShpAttr.getValue();
            // Health has a floor of 20. For example, max SHP 10 gives 150 max HP, while max SHP 1
            // gives 15, which is raised to 20.
            double targetBase = Math.max(20.0, maxShp * VAMPIRE_MINION_HP_PER_MAX_SHP);
            // The tolerance stops the base value from being reset every second when it already
            // matches.
            if (Math.abs(maxHpAttr.getBaseValue() - targetBase) > 0.01) {
                maxHpAttr.setBaseValue(targetBase);
            }
            // Lowering the maximum can leave current health above it, so health is clamped.
            if (minion.getHealth() > minion.getMaxHealth()) {
                minion.setHealth(minion.getMaxHealth());
            }
        }

        // Each call heals 1% of max health, which gives 1% per second.
        minion.heal((float) (minion.getMaxHealth() * 0.01));

        double maxShp = minion.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        TensuraEPCapability.healSpiritualHealth(minion, (float) (maxShp * 0.01));
    }

    /**
     * With Gravity Manipulation: climb toward locked target on Y.
     */
    private static void tickGravityManipulationChase(MinionEntity<?> minion) {
        // Gravity is turned back on in every early-exit branch, so losing the skill or the target
        // never leaves the minion floating.
        if (!SkillUtils.hasSkill(minion, (ManasSkill) ExtraSkills.GRAVITY_MANIPULATION.get())) {
            minion.setNoGravity(false);
            return;
        }
        LivingEntity target = minion.getTarget();
        if (target == null || !target.isAlive() || minion.isAlliedTo(target)) {
            minion.setNoGravity(false);
            return;
        }
        // Chasing stops past 45 blocks, compared as a squared distance.
        if (minion.distanceToSqr(target) > 45 * 45) {
            minion.setNoGravity(false);
            return;
        }
        double dy = target.getEyeY() - minion.getEyeY();
        // Flight starts only when the target's eyes are more than 1.25 blocks above the minion's
        // eyes.
        if (dy > 1.25) {
            minion.setNoGravity(true);
            // Clears fall distance so the climb does not build up fall damage.
            minion.fallDistance = 0.0f;
            Vec3 to = target.position().subtract(minion.position());
            double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
            // This is the horizontal unit vector toward the target. It becomes zero when the
            // target is almost directly above, which avoids dividing by a near-zero length.
            Vec3 horizDir = horiz > 1.0e-4 ? new Vec3(to.x / horiz, 0.0, to.z / horiz) : Vec3.ZERO;
            // Lift grows with height difference. For example, dy 5 gives 0.09, dy 1.5 gives 0.027
            // which is raised to 0.05, and dy 20 gives 0.36 which is cut to 0.22.
            double lift = Mth.clamp(dy * 0.018, 0.05, 0.22);
            Vec3 v = minion.getDeltaMovement();
            // Horizontal speed keeps 97% of its old value plus a small push toward the target, and
            // each axis is clamped.
            minion.setDeltaMovement(
                    Mth.clamp(v.x * 0.97 + horizDir.x * 0.04, -0.42, 0.42),
                    Mth.clamp(v.y + lift, -0.35, 0.48),
                    Mth.clamp(v.z * 0.97 + horizDir.z * 0.04, -0.42, 0.42));
            minion.getLookControl().setLookAt(target, 30.0f, 30.0f);
        } else {
            minion.setNoGravity(false);
        }
    }

    /**
     * A one-time version of the scaling in tickVampireMinionVitality, used on join. It sets the
     * base value without a tolerance check and does not heal.
     */
    private static void applyVampireMinionHpScaleFromSpiritual(VampireMinionEntity minion) {
        AttributeInstance maxHpAttr = minion.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance maxShpAttr = minion.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maxHpAttr == null || maxShpAttr == null) {
            return;
        }
        double targetBase = Math.max(20.0, maxShpAttr.getValue() * VAMPIRE_MINION_HP_PER_MAX_SHP);
        maxHpAttr.setBaseValue(targetBase);
        if (minion.getHealth() > minion.getMaxHealth()) {
            minion.setHealth(minion.getMaxHealth());
        }
    }

    /**
     * Once a second, raises EP to at least 1 and cuts magicule down to the current maximum.
     */
    private static void ensureMinionEnergyBaseline(MinionEntity<?> minion) {
        if (minion.tickCount % 20 != 0) {
            return;
        }
        double ep = TensuraEPCapability.getEP(minion);
        if (ep < 1.0) {
            TensuraEPCapability.setLivingEP(minion, 1.0);
            TensuraEPCapability.updateEP(minion);
        }
        IExistence ex = TensuraStorages.getExistenceFrom(minion);
        double maxMp = EnergyHelper.getMaxMagicule(minion);
        if (ex.getMagicule() > maxMp) {
            ex.setMagicule(maxMp);
            ex.markDirty();
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof MinionEntity)) {
            return;
        }
        MinionEntity minion = (MinionEntity) event.getEntity();
        ((MinionEntityInvoker) minion).trnightmare$getLordId()
                .ifPresent(lordUuid -> TensuraVampirismMinionExistence.bindMinionToLord(minion, lordUuid, null));
        TensuraVampirismMinionExistence.syncMinionSlotFromExistenceIfNeeded(minion);
        if (minion instanceof VampireMinionEntity vm
                && (TensuraVampirismMinionExistence.hasTensuraName(minion)
                || ((MinionEntityInvoker) minion).trnightmare$getLordId().isPresent())) {
            applyVampireMinionHpScaleFromSpiritual(vm);
        }
        MinecraftServer server = minion.level().getServer();
        if (server == null) {
            return;
        }
        ((MinionEntityInvoker) minion).trnightmare$getLordId().ifPresent(lordUuid ->
                minion.getMinionId().ifPresent(slot ->
                        VampirismMinionOfflineProgress.get(server).takePending(lordUuid, (Integer) slot).ifPresent(p -> {
                            if (TensuraVampirismMinionExistence.hasTensuraName(minion)) {
                                applyPassiveDeltas(minion, p.mastery, p.ep);
                            }
                        })));
        // Runs after offline deltas, so pending EP that lifts the minion above 1 stops the seed.
        seedMinionEpFromLordIfNeeded(minion, server);
    }

    /**
     * Seeds EP only when it is 1 or less, for example just after the baseline raised it to 1. An
     * offline lord gives 12000. For an online lord the value is 12% of the lord's EP plus 6000,
     * kept between 8000 and 220000. Lord EP 100000 gives 18000, and lord EP 0 gives 6000, which is
     * raised to 8000.
     */
    private static void seedMinionEpFromLordIfNeeded(MinionEntity<?> minion, MinecraftServer server) {
        if (TensuraEPCapability.getEP(minion) > 1.0) {
            return;
        }
        Optional<UUID> lordOpt = ((MinionEntityInvoker)minion).trnightmare$getLordId();
        if (lordOpt.isEmpty()) {
            return;
        }
        UUID lordUuid = lordOpt.get();
        double seed = 12000.0;
        ServerPlayer online = server.getPlayerList().getPlayer(lordUuid);
        if (online != null) {
            double lep = TensuraEPCapability.getEP(online);
            seed = Math.max(8000.0, Math.min(220000.0, lep * 0.12 + 6000.0));
        }
        TensuraEPCapability.setLivingEP(minion, seed);
        TensuraEPCapability.updateEP(minion);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        Entity killerEnt = event.getSource().getEntity();
        if (!(killerEnt instanceof LivingEntity killer) || !(killer instanceof MinionEntity)) {
            return;
        }
        if (victim instanceof Player) {
            return;
        }
        // nextFloat is below 0.03 about 3% of the time, so only that share of non-player kills
        // copies skills.
        if (killer.level().getRandom().nextFloat() >= 0.03f) {
            return;
        }
        // Vampire and hunter minions use different skill filters. Any exception from the copy is
        // dropped so the death event goes on.
        try {
            if (killer instanceof VampireMinionEntity) {
                MinionSkillCompatHelper.copyFilteredSkills(victim, killer, MinionSkillCompatHelper::isVampireKillStealable);
            } else if (killer instanceof HunterMinionEntity) {
                MinionSkillCompatHelper.copyFilteredSkills(victim, killer, MinionSkillCompatHelper::isHunterKillStealable);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks dying minions to skip Tensura's EP drop, running at high priority so the flag is set early.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMinionAboutToDie(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof MinionEntity) {
            TensuraEPCapability.setSkippingEPDrop(event.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof MinionEntity)) {
            return;
        }
        // Removes every drop whose stack carries Tensura EP, skill or unique-evolution data.
        event.getDrops().removeIf(VampirismMinionTensuraEvents::isTensuraDupeRiskDrop);
    }

    private static boolean isTensuraDupeRiskDrop(ItemEntity itemEntity) {
        return stackLooksLikeTensuraExistenceGear(itemEntity.getItem());
    }

    /** Extra safety: EP / Tensura skills / uniques must not appear as world drops from any minion (stops dupes). */
    private static boolean stackLooksLikeTensuraExistenceGear(ItemStack stack) {
        // An empty stack is never removed.
        if (stack.isEmpty()) {
            return false;
        }
        return stack.has((DataComponentType) TensuraDataComponents.EP.get())
                || stack.has((DataComponentType) TensuraDataComponents.SKILL.get())
                || stack.has((DataComponentType) TensuraDataComponents.UNIQUE_EVOLUTIONS.get());
    }

    @SubscribeEvent
    public static void onMinionKillEp(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim instanceof Player) {
            return;
        }
        Entity killerEnt = event.getSource().getEntity();
        if (!(killerEnt instanceof MinionEntity<?> minion) || !minion.isAlive()) {
            return;
        }
        double victimEp = TensuraEPCapability.getEP(victim);
        if (victimEp <= 0.0) {
            return;
        }
        double gain = victimEp * 0.2;
        double cur = TensuraEPCapability.getEP(minion);
        TensuraEPCapability.setLivingEP(minion, cur + gain);
        TensuraEPCapability.updateEP(minion);
    }

    /**
     * Looks for the entity the lord is targeting within 12 blocks. It checks in order that it is a
     * living minion, that it is owned by this lord, that it has a Tensura name and that it matches
     * the faction. Each failure shows its own action-bar message and stops.
     */
    public static void tryLordMinionBloodTeach(ServerPlayer lord, boolean vampireFaction) {
        Entity e = LegacySkillHelper.getTargetingEntity(lord, 12.0f, false, true);
        if (!(e instanceof MinionEntity<?> minion) || !minion.isAlive()) {
            lord.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.instruct_no_minion"), true);
            return;
        }
        if (!minionLordIs(minion, lord)) {
            lord.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.instruct_not_yours"), true);
            return;
        }
        if (!TensuraVampirismMinionExistence.hasTensuraName(minion)) {
            lord.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.instruct_need_tensura_name"), true);
            return;
        }
        if (vampireFaction) {
            if (!(minion instanceof VampireMinionEntity)) {
                lord.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.instruct_wrong_faction_minion"), true);
                return;
            }
        } else {
            if (!(minion instanceof HunterMinionEntity)) {
                lord.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.instruct_wrong_faction_minion"), true);
                return;
            }
        }
        performLordInstruct(lord, minion, vampireFaction);
    }

    /**
     * A vampire lord copies skills with the full-mirror filter, while a hunter lord uses the same
     * filter as hunter kill stealing.
     */
    public static void performLordInstruct(ServerPlayer lord, MinionEntity<?> minion, boolean vampireLord) {
        if (vampireLord) {
            MinionSkillCompatHelper.copyFilteredSkills(lord, minion, MinionSkillCompatHelper::isLordInstructVampireFullMirror);
        } else {
            MinionSkillCompatHelper.copyFilteredSkills(lord, minion, MinionSkillCompatHelper::isHunterKillStealable);
        }
        lord.displayClientMessage(Component.translatable("trnightmare.vampirism.minion.lord_instruct_ok"), true);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        // Timed from each player's own tickCount, so different lords are paid at different
        // moments.
        if (player.tickCount % PASSIVE_INTERVAL_TICKS != 0) {
            return;
        }
        MinecraftServer server = sp.getServer();
        if (server == null) {
            return;
        }
        PlayerMinionController ctrl = MinionWorldData.getData(server).getController(sp.getUUID());
        if (ctrl == null || !ctrl.hasMinions()) {
            return;
        }
        // Minion ids are looked up by the lord's profile name.
        Collection<MinionArgument.MinionId> ids = ctrl.getMinionIdForName(sp.getGameProfile().getName());
        VampirismMinionOfflineProgress offline = VampirismMinionOfflineProgress.get(server);
        for (MinionArgument.MinionId mid : ids) {
            int slot = mid.id;
            // Reads the stored minion data, so a slot's name can be checked without the minion
            // entity.
            boolean slotNamed = ctrl.contactMinionData(slot, TensuraVampirismMinionExistence::minionDataLooksNamed).orElse(false);
            if (!slotNamed) {
                continue;
            }
            // An AtomicBoolean holds the result because the lambda cannot assign a local variable.
            AtomicBoolean applied = new AtomicBoolean(false);
            ctrl.contactMinion(slot, m -> {
                if (TensuraVampirismMinionExistence.hasTensuraName(m)) {
                    applyPassiveDeltas(m, MASTERY_PER_MINUTE, EP_PER_MINUTE);
                    applied.set(true);
                }
            });
            // If the callback did not apply the gains, either because the minion lacked a Tensura
            // name or because the callback did not run, the minute's gains are queued for the next
            // join.
            if (!applied.get()) {
                offline.addPending(sp.getUUID(), slot, MASTERY_PER_MINUTE, EP_PER_MINUTE);
            }
        }
    }

    /**
     * Adds the same mastery to every skill, then adds EP to the current value and recalculates it
     * with updateEP.
     */
    private static void applyPassiveDeltas(LivingEntity entity, double mastery, double ep) {
        MinionSkillCompatHelper.addMasteryToAllSkills(entity, mastery);
        double cur = TensuraEPCapability.getEP(entity);
        TensuraEPCapability.setLivingEP(entity, cur + ep);
        TensuraEPCapability.updateEP(entity);
    }
}
