package com.github.ixrotro.trnightmare.ability.skill.unique.host;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

/// Host unique skill. Cannot be copied or plundered; mastery and the evolution toggle are protected
/// from being lowered or cleared.
///
/// Modes: 0 Offer Connection - offers a connection to a new member; 1 Development - monitors and
/// adjusts members' growth; 2 Management - monitors and manages members. Cooldowns are ignored
/// (`canIgnoreCoolDown` returns true).
public class HostSkill extends Skill implements EveryTickSkill {

    public static final int MODE_OFFER = 0;
    public static final int MODE_DEVELOPMENT = 1;
    public static final int MODE_MANAGEMENT = 2;
    public static final int MODES = 3;

    private static final String[] MODE_KEYS = {"offer_connection", "development", "management", "conversion", "symbiosis"};

    // Tag keys. `HostMastery` records the highest mastery seen; `HostEvolving` persists the
    // evolution toggle.
    private static final String TAG_EVOLVING = "HostEvolving";
    private static final String TAG_MASTERY = "HostMastery";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/host.png");
    private static final ResourceLocation KNOWLEDGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "host_collective_knowledge");

    /** True only while {@link #addMasteryPoint(ManasSkillInstance, LivingEntity)} is crediting
     *  mastery; mastery credited from anywhere else is ignored. */
    private static boolean earning;

    public HostSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    /**
     * Falls back to a default Host section when the config or its Host section is missing. That
     * object is new on each call, so changes made to it are not kept.
     */
    public static NightmareUniqueSkillConfig.Host cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.Host != null ? root.Host : new NightmareUniqueSkillConfig.Host();
    }

    /** The entity's Host skill instance if it has one with mastery at or above {@code 0};
     *  null otherwise. */
    @Nullable
    public static ManasSkillInstance held(LivingEntity entity) {
        // Returns null before reading the registry while HOST is not bound.
        if (entity == null || !UniqueSkills.HOST.isBound()) return null;
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.HOST.get())
                .filter(i -> i.getMastery() >= 0d)
                .orElse(null);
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

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        return !entity.isSpectator() && instance.getMastery() >= 0d;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle drives evolution; it needs non-negative mastery.
        return instance.getMastery() >= 0d;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only the Development and Management sessions use scrolling.
        return mode == MODE_DEVELOPMENT || mode == MODE_MANAGEMENT;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps in both directions: reverse from 0 gives 2, and forward from 2 gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes outside MODE_KEYS fall back to the parent's id.
        return (mode >= 0 && mode < MODE_KEYS.length) ? "host." + MODE_KEYS[mode] : super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return (mode >= 0 && mode < MODE_KEYS.length)
                ? Component.translatable("trnightmare.skill.mode.host." + MODE_KEYS[mode])
                : super.getModeName(instance, mode);
    }

    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0d;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0d;
    }

    @Override
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Base gain of 1, plus knowledgePerMember for each online member. For example, 3 members
        // at 0.5 give 2.5.
        double amount = 1.0d;
        if (entity instanceof ServerPlayer player) {
            // Each online member adds to the gain.
            amount += HostSessions.onlineMembers(player).size() * cfg().knowledgePerMember;
        }
        // The flag lets the guarded three-argument overload pass the credit through. The finally
        // block clears it even if crediting throws, so later outside credits stay blocked.
        earning = true;
        try {
            super.addMasteryPoint(instance, entity, amount);
        } finally {
            earning = false;
        }
        // Recording the new mastery at once makes it the floor that protect restores to.
        instance.getOrCreateTag().putDouble(TAG_MASTERY, instance.getMastery());
    }

    /**
     * Blocks mastery credited to this skill from anywhere but
     * {@link #addMasteryPoint(ManasSkillInstance, LivingEntity)}.
     */
    @Override
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double amount) {
        // earning is static, so while any Host instance is being credited, credits to every
        // instance pass.
        if (earning) {
            super.addMasteryPoint(instance, entity, amount);
        }
    }

    // --- Protection ---

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        instance.getOrCreateTag().putBoolean("CannotCopy", true);
        instance.getOrCreateTag().putBoolean("no_plundering", true);
        // Baseline for mastery protection.
        instance.getOrCreateTag().putDouble(TAG_MASTERY, instance.getMastery());
        instance.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Forgetting the skill ends all sessions, dissolves the hive and removes the knowledge bonus.
        if (entity instanceof ServerPlayer player) {
            // Sessions end first, then the hive is dissolved. Passing 0 removes both attribute
            // modifiers.
            HostSessions.endAll(player);
            HiveData.get(player.getServer()).dissolve(player.getUUID());
            knowledge(player, 0d);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Persisted so that protect can restore the toggle if it is cleared without onToggleOff.
        instance.getOrCreateTag().putBoolean(TAG_EVOLVING, true);
        instance.markDirty();
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean(TAG_EVOLVING, false);
        instance.markDirty();
    }

    // --- Actions ---

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (mode == MODE_OFFER) {
            HostSessions.offer(player, instance);
        } else if (mode == MODE_MANAGEMENT && HostSessions.stopManagement(player)) {
            // Pressing during a running management session ends it.
            HostSessions.sendState(player, instance, 0);
        } else {
            // Development and Management need at least one member.
            if (HostSessions.members(player).isEmpty()) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.host.no_members"), true);
            } else {
                // Any mode here other than Development opens state 2. This includes Management
                // when there is no running session to stop.
                HostSessions.sendState(player, instance, mode == MODE_DEVELOPMENT ? 1 : 2);
            }
        }
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Zero deltas and modes that canScroll rejects are ignored.
        if (delta == 0d || (mode != MODE_DEVELOPMENT && mode != MODE_MANAGEMENT)) return;
        // A positive delta passes -1 and a negative delta passes 1.
        HostSessions.scroll(player, instance, delta > 0d ? -1 : 1);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Sessions tick every tick; the work below runs at lower rates.
        HostSessions.tick(player, instance);
        // Runs once a second. protect runs first, so mastery and the toggle are restored before
        // evolve reads them.
        if (player.tickCount % 20 == 0) {
            protect(instance, player, tag);
            // Every online member adds to the knowledge bonus.
            List<ServerPlayer> linked = HostSessions.onlineMembers(player);
            // Recomputed every second, so the bonus follows members going online or offline. With
            // no members, the bonus is removed.
            knowledge(player, linked.size() * cfg().knowledgePerMember);
            if (instance.isToggled() && !linked.isEmpty()) evolve(instance, player, linked.size());
            HostSessions.second(player, instance);
        }
        // Refresh the client's session state twice a second.
        if (player.tickCount % 10 == 0) HostSessions.sendState(player, instance, 0);
    }

    /** Keeps mastery from dropping below the recorded best and restores a cleared evolution toggle. */
    private static void protect(ManasSkillInstance instance, ServerPlayer player, CompoundTag tag) {
        // A missing key reads as 0. Until a baseline exists, nothing is raised and only mastery
        // above 0 gets recorded.
        double known = tag.getDouble(TAG_MASTERY);
        double current = instance.getMastery();
        if (current >= 0d && current < known) {
            // Negative mastery is left where it is.
            instance.setMastery(known);
            instance.markDirty();
        } else if (current > known) {
            tag.putDouble(TAG_MASTERY, current);
        }
        // Only onToggleOff clears this flag. Any other way the toggle is turned off is undone
        // within a second.
        if (tag.getBoolean(TAG_EVOLVING) && !instance.isToggled()) {
            instance.setToggled(true);
            instance.markDirty();
        }
    }

    /** Spends magicule to gain biomass for each online member, up to the configured cap. */
    private static void evolve(ManasSkillInstance instance, ServerPlayer player, int linked) {
        double rate = instance.isMastered(player) ? cfg().biomassPerMemberMastered : cfg().biomassPerMember;
        double biomass = instance.getOrCreateTag().getDouble("HostBiomass");
        // The gain is capped by the room left under biomassCap. For example, rate 2 with 3
        // members, cap 100 and biomass 97 gives min(6, 3) = 3.
        double gain = Math.min(rate * linked, Math.max(0d, cfg().biomassCap - biomass));
        // The gain is limited by the magicule the player can pay; creative players pay nothing.
        double price = Math.max(0d, cfg().magiculePerBiomass);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (price > 0 && !player.getAbilities().instabuild) {
            // With price 5 and 10 magicule, a gain of 3 drops to 2, which then costs 10.
            gain = Math.min(gain, existence.getMagicule() / price);
        }
        // Nothing is spent or recorded once the cap is reached or no magicule is left.
        if (gain <= 0d) return;
        if (!player.getAbilities().instabuild) {
            existence.setMagicule(Math.max(0d, existence.getMagicule() - gain * price));
            existence.markDirty();
        }
        instance.getOrCreateTag().putDouble("HostBiomass", biomass + gain);
        // One mastery point every 600 ticks while evolving.
        if (player.tickCount % 600 < 20) instance.addMasteryPoint(player);
        instance.markDirty();
    }

    /** Sets the mastery and learning gain bonus to {@code amount}; zero or less removes it. */
    private static void knowledge(ServerPlayer player, double amount) {
        knowledge(player, TensuraAttributes.ABILITY_MASTERY_GAIN, amount);
        knowledge(player, TensuraAttributes.ABILITY_LEARNING_GAIN, amount);
    }

    private static void knowledge(ServerPlayer player, Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        if (amount <= 0d) {
            instance.removeModifier(KNOWLEDGE);
            return;
        }
        AttributeModifier current = instance.getModifier(KNOWLEDGE);
        // The exact comparison avoids re-adding an unchanged modifier every second.
        if (current == null || current.amount() != amount) {
            // Transient modifiers are not saved with the player; the per-second refresh in
            // tickEveryTick puts it back.
            instance.addOrUpdateTransientModifier(
                    new AttributeModifier(KNOWLEDGE, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

}
