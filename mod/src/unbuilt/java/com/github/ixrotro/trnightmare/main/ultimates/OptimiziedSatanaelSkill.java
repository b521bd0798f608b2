/*
 * Defines an ultimate skill that a player earns by mastering both Satanael and Lucifer, and that
 * removes Satanael once it is learned. Its two modes share breederReactor: mode 1 (breeder)
 * refills magicule while held, or on every tick once toggled. Mode 2 (stampede) stacks a long
 * Arrogance effect and puts the skill on cooldown. While the holder has Arrogance and the skill is
 * slotted, their physical hits wear down the target's armor and shields. Toggling needs mastery,
 * and the toggle is switched off on respawn.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.unique.WrathSkill;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.google.common.collect.ImmutableList;

import io.github.Memoires.trmysticism.registry.skill.UltimateSkills;
import io.github.Memoires.trmysticism.util.UltimateUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class OptimiziedSatanaelSkill extends Skill {
    /**
     * Effects the holder is immune to, returned as-is by getImmuneEffects.
     */
    public static final ImmutableList<MobEffect> POISONING = ImmutableList.of(
            (MobEffect) TensuraMobEffects.MAGICULE_POISON.get()
    );
    /**
     * Lives on the skill object rather than on a per-player instance. When set to a UUID other
     * than the learner's, onLearnSkill blocks the upgrade.
     */
    private UUID skillOwner = null;
    /**
     * Also a skill-object field, so after the learn_failed warning is shown once it is not shown
     * again while the flag stays true.
     */
    private boolean messageSent = false;

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/lucifer.png");
    }

    @Override
    public int getMaxMastery() {
        // Mastery points needed before isMastered-gated behavior applies, such as toggling, halved
        // cooldown and doubled durability damage.
        return 3000;
    }

    public OptimiziedSatanaelSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public double getObtainingEpCost() {
        // EP needed to obtain the skill; meetEPRequirement adds the gamerule and prerequisite
        // checks.
        return 1_000_000;
    }

    public int getMasteryOnEPAcquirement(Player entity) {
        // Grants no starting mastery when the skill is acquired through EP.
        return 0;
    }

    // ============================================================
    // REQUISITOS
    // ============================================================
    public boolean meetEPRequirement(Player entity, double newEP) {
        // The ULTIMATED_SKILLS gamerule acts as a master switch; with it off, no EP amount
        // qualifies.
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);

        // Satanael comes from the trmysticism registry and Lucifer from this mod's registry; the
        // two registries share a class name, so Lucifer is written fully qualified.
        ManasSkill survivorSkill = SkillAPI.getSkillRegistry().getValue(UltimateSkills.SATANAEL.getId());
        ManasSkill berserkerSkill = SkillAPI.getSkillRegistry().getValue(com.github.ixrotro.trnightmare.registry.main.UltimateSkills.LUCIFER.getId());

        // A prerequisite the player lacks maps to false through orElse, so both skills must be
        // present and mastered.
        boolean hasSurvivor = storage.getSkill(survivorSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);

        boolean hasBerserker = storage.getSkill(berserkerSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);

        return hasSurvivor && hasBerserker;
    }

    // ============================================================
    // SISTEMA DE EVOLUÇÃO AUTOMÁTICA E BANIMENTO
    // ============================================================
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Applies only to permanent skills with non-negative mastery; temporary grants never
        // remove Satanael.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            if (!(entity instanceof Player player)) return;
            SkillStorage storage = SkillAPI.getSkillsFrom(player);

            Skill satanaelSkill = (Skill) UltimateSkills.SATANAEL.get();

            // A different recorded owner strips Satanael from this learner and stops before the
            // Lucifer check and upgrade message.
            if (this.skillOwner != null && !this.skillOwner.equals(player.m_20148_())) {
                storage.getSkill(satanaelSkill).ifPresent(storage::forgetSkill);
                if (!this.messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    this.messageSent = true;
                }
                return;
            }

            //Só evolui se Lucifer já estiver dominado
            if (!SkillUtils.isSkillMastered(player, (Skill) com.github.ixrotro.trnightmare.registry.main.UltimateSkills.LUCIFER.get()))
                return;

            // Satanael is removed only after Lucifer is confirmed mastered. The upgrade message
            // then names Satanael first and this skill second.
            Skill previousSkill = (Skill) UltimateSkills.SATANAEL.get();
            Skill currentSkill = (Skill) instance.getSkill();

            storage.getSkill(previousSkill).ifPresent(storage::forgetSkill);
            player.m_5661_(
                    Component.m_237110_("trnightmare.skill.upgrade_success",
                            previousSkill.getName(),
                            currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);

        }
    }

    public boolean canBeSlotted(ManasSkillInstance instance) {
        // Whether the skill may go in a slot depends on the trmysticism config list for this skill
        // id.
        return UltimateUtils.insideConfig(instance.getSkillId());
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling needs mastery, and canTick requires the toggle, so the per-tick reactor only
        // runs on a mastered skill.
        return instance.isMastered(living);
    }

    // ============================================================
    // DEFINIÇÃO DOS MODOS
    // ============================================================
    public int modes() {
        return 2;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Cycles through the two modes with wraparound: forward 1→2→1, reverse 2→1→2.
        if (reverse) return instance.getMode() == 1 ? 2 : instance.getMode() - 1;
        else return instance.getMode() == 2 ? 1 : instance.getMode() + 1;
    }

    public Component getModeName(int mode) {
        MutableComponent modeName;
        switch (mode) {
            case 1 -> modeName = Component.m_237115_("trmysticism.skill.mode.satanael.breeder");
            case 2 -> modeName = Component.m_237115_("trmysticism.skill.mode.satanael.stampede");
            // An unknown mode number gets an empty name instead of a missing translation key.
            default -> modeName = Component.m_237119_();
        }
        return modeName;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        switch (instance.getMode()) {
            // Breeder is cheap to hold, while stampede costs 100,000 per charge;
            // SkillHelper.outOfMagicule in onHeld checks this cost.
            case 1 -> cost = 50.0;
            case 2 -> cost = 100_000.0;
            default -> cost = 0.0;
        }
        return cost;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /**
     * Runs only while toggled. Each call triggers breederReactor, so the toggled state regenerates
     * continuously instead of every 100 held ticks.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        breederReactor(player);

        TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new RequestFxSpawningPacket(new ResourceLocation("tensura:wrath_boost"), entity.m_19879_(), 0.0, 1.0, 0.0, true));
    }

    // ============================================================
    // DANO AOS EQUIPAMENTOS SOB ARROGANCE
    // ============================================================
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        // All three must hold: the skill is slotted, the attacker has Arrogance, and the hit is a
        // physical attack the attacker dealt directly.
        if (isInSlot(attacker) && attacker.m_21023_((MobEffect) NightmareMobEffects.ARROGANCE.get()) && this.isDamagePhysical(e.getSource(), attacker)) {
            LivingEntity target = e.getEntity();
            // The cast applies to the max result before doubling. For example, 10 damage gives
            // 2.5, truncated to 2, times 2 for 4, or 8 when mastered. Any hit under 4 damage gives
            // 1×2 = 2.
            int durabilityBreak = (int) Math.max(1.0F, e.getAmount() / 4.0F) * 2;
            if (instance.isMastered(attacker)) durabilityBreak *= 2;
            EquipmentSlot[] slots = EquipmentSlot.values();
            for (EquipmentSlot slot : slots) {
                // Armor slots are always hit, but hand slots only when the held item can
                // shield-block, so weapons are spared.
                if (!slot.m_20743_().equals(EquipmentSlot.Type.HAND) || target.m_6844_(slot).canPerformAction(ToolActions.SHIELD_BLOCK)) {
                    ItemStack slotStack = target.m_6844_(slot);
                    // Items whose EP tag is at least 1,000,000 are spared; a stack without the tag
                    // reads as 0 and is damaged.
                    if (slotStack.m_41619_() || !(slotStack.m_41784_().m_128459_("EP") >= 1_000_000)) {
                        // When an item breaks, the callback signals the break for that slot on the
                        // target.
                        slotStack.m_41622_(durabilityBreak, target, (living) -> {
                            living.m_21166_(slot);
                        });
                    }
                }
            }
        }
    }

    private boolean isDamagePhysical(DamageSource source, LivingEntity attacker) {
        // Indirect damage such as projectiles or damage credited to another entity does not count,
        // because the source entity must be the attacker itself.
        return source.m_7639_() == attacker && DamageSourceHelper.isPhysicalAttack(source);
    }

    // ============================================================
    // MODO 1 — BREEDER / MODO 2 — STAMPEDE
    // ============================================================
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        switch (instance.getMode()) {
            case 1 -> {
                // Once toggled and mastered, onTick already runs the reactor, so holding does
                // nothing and returns false.
                if (instance.isToggled() && instance.isMastered(entity)) return false;
                else if (entity instanceof Player player) {
                    // The heldTicks > 0 guard keeps tick 0 from firing. At 100 held ticks one
                    // reactor pulse and one mastery point land, at 200 the next, and so on.
                    if (heldTicks % 100 == 0 && heldTicks > 0) breederReactor(player);
                    if (heldTicks % 100 == 0 && heldTicks > 0) addMasteryPoint(instance, entity);
                    // Particles fire every 10 ticks, including tick 0, while the sound plays on
                    // every held tick.
                    if (heldTicks % 10 == 0) {
                        TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                                new RequestFxSpawningPacket(new ResourceLocation("tensura:wrath_boost"), entity.m_19879_(), 0.0, 1.0, 0.0, true));
                    }
                    player.m_6330_(SoundEvents.f_215771_, SoundSource.PLAYERS, 2.0F, 1.0F);
                    // Returning true keeps the hold going; every other path returns false and ends
                    // it.
                    return true;
                }
            }
            case 2 -> {
                // Stampede cannot run while toggled; the else branch only reports this.
                if (!instance.isToggled()) {
                    if (!(entity instanceof Player player)) return false;

                    // The magicule cost is checked only every 20 ticks, and tick 0 counts, so the
                    // first held tick can already end the hold.
                    if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(entity, instance)) return false;

                    int amplifier = 9;
                    Level level = entity.m_9236_();

                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_215777_, SoundSource.PLAYERS, 10.0F, 1.0F);

                    MobEffectInstance effectInstance = player.m_21124_((MobEffect) NightmareMobEffects.ARROGANCE.get());
                    if (effectInstance != null) {
                        // Stacks on an existing Arrogance. For example, amplifier 9 (level 10
                        // shown in-game) becomes 19 on the next use.
                        amplifier = effectInstance.m_19564_() + 10;
                    }

                    // Lasts 12,000 ticks, ten times the 1,200 ticks given by breederReactor.
                    SkillHelper.addEffectWithSource(player, player, (MobEffect) NightmareMobEffects.ARROGANCE.get(), 12000, amplifier, false, false, false, true);

                    // A full 1,200 ticks of cooldown, or 600 once mastered.
                    if (!instance.isMastered(player)) instance.setCoolDown(1_200);
                    else instance.setCoolDown(600);
                } else if (entity instanceof Player player) {
                    // This branch runs only while toggled, so the need_toggle_off key is the one
                    // shown.
                    String message = instance.isToggled() ? "tensura.skill.mode.need_toggle_off" : "tensura.ability.activation_failed";
                    player.m_5661_(Component.m_237115_(message).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
                }
            }
        }

        return false;
    }

    // Gera 15% da magicula máxima e pode aplicar Arrogance, exceto enquanto Wrath estiver sendo segurado
    private void breederReactor(Player player) {
        // Does nothing while the player is holding Wrath, so the two skills do not generate
        // together.
        if (!((WrathSkill) UniqueSkills.WRATH.get()).isHeld(player)) {
            TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
                double maxMP = player.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get());

                // Adds 15% of max magicule with no cap at the maximum. With a max of 1,000, each
                // pulse adds 150, so 950 becomes 1,100.
                double mpGain = maxMP * 0.15;
                cap.setMagicule(cap.getMagicule() + mpGain);

                // The roll draws a float in [0, 1), so 1.2 always succeeds once magicule is above
                // max; otherwise Arrogance is applied about half the time.
                double rampageChance = cap.getMagicule() > maxMP ? 1.2 : 0.5;

                if (player.m_217043_().m_188501_() < rampageChance) {
                    MobEffectInstance effectInstance = player.m_21124_((MobEffect) NightmareMobEffects.ARROGANCE.get());

                    int level = 3;
                    // A fresh application uses amplifier 3; an existing one is raised by 5, so
                    // amplifier 3 becomes 8.
                    if (effectInstance != null) level = effectInstance.m_19564_() + 5;

                    SkillHelper.addEffectWithSource(player, player, (MobEffect) NightmareMobEffects.ARROGANCE.get(), 1_200, level, false, false, false, true);
                }
            });
            // Sends the changed magicule value to the client after the capability update.
            TensuraPlayerCapability.sync(player);
        }
    }

    // ============================================================
    // RESPAWN — DESATIVA A SKILL
    // ============================================================
    public void onRespawn(ManasSkillInstance instance, PlayerEvent.PlayerRespawnEvent event) {
        // Respawning always leaves the skill untoggled, so the player must toggle it again to
        // restart the per-tick reactor.
        if (instance.isToggled()) {
            instance.setToggled(false);
        }
    }

    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        return POISONING;
    }
}
