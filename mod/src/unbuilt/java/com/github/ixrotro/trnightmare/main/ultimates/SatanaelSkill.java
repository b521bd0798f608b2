/*
 * Runs an ultimate skill with two modes that share state in the skill instance's tag. Output
 * control lets a mastered user scroll a percentage stored under "satanael_output", and holding
 * that mode grants the magicule reactor effect while output is below a configured threshold and
 * Rampage is active. Reactor adds magicule as a fraction of maximum and may raise Rampage; once
 * mastered and toggled, onTick runs it instead of the held mode. Event handlers implement
 * Stampede: a lethal hit with enough Rampage is cancelled and can start a takeover that moves the
 * player's camera to a clone. The takeover ends when that clone dies or its stored end time
 * passes.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class SatanaelSkill extends Skill {
    /**
     * Cached config section, filled on the first getCfg call; later calls return the same object
     * without reading the registry again.
     */
    private NightmareUltSkillConfig.Satanael cfg;

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/amon.png");

    public SatanaelSkill() {
        super(SkillType.ULTIMATE);
    }

    private NightmareUltSkillConfig.Satanael getCfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            cfg = full.Satanael;
        }
        return cfg;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return getCfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // Reads the registry on every call and uses the UltMastery section rather than the cached
        // Satanael section.
        var full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.UltMastery.masterySinUlt;
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Flips between modes 0 and 1 and ignores the reverse flag, since there are only two
        // modes.
        return mode == 0 ? 1 : 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "satanael.output_control";
            case 1 -> "satanael.reactor";
            default -> super.getModeId(instance, mode);
        };
    }

    // ---------------- Passive Logic ----------------
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is locked until mastery; the toggled state then gates canTick and the passive
        // reactor.
        return instance.isMastered(entity);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Scrolling changes output only in mode 0 and only once mastered.
        return mode == 0 && instance.isMastered(entity);
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode == 0) {
            changeOutput(instance, entity, delta);
        }
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) && instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Each call runs a full reactor cycle, so the passive reactor fires far more often than
        // the held mode-1 reactor, which runs once per 100 held ticks.
        activateReactor(instance, entity);
        summonParticles(entity);
    }

    private void summonParticles(LivingEntity entity) {
        // Aura size is the entity's SCALE attribute times 4, so a scale of 1 gives 4.
        double size = entity.getAttributeValue(Attributes.SCALE) * 4;
        TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(1, (float) size, -0.3f), 3, 0.03D);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        switch (mode) {
            case 0: { // Output control
                // The heldTicks > 0 check is needed because 0 % n is 0, which would award a point
                // on the first tick.
                if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > 0) {
                    instance.addMasteryPoint(entity);
                }
                CompoundTag tag = instance.getOrCreateTag();
                // getInt gives 0 for a missing key, so output starts at 0% until the user scrolls.
                int output = tag.getInt("satanael_output");

                double size0 = entity.getAttributeValue(Attributes.SCALE) * 4;
                TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(0.4f, (float) size0, -0.3f), 6, 0.02D);

                // Magicule reactor only if output below threshold %
                if (output < getCfg().outputThreshold) {
                    // The reactor effect copies Rampage's amplifier and lasts 40 ticks; it is
                    // re-added on each held tick, so it runs out about 40 ticks after the hold
                    // stops.
                    MobEffectInstance rampage = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
                    if (rampage != null) {
                        int lvl = rampage.getAmplifier();
                        MobEffectInstance magiculeReactor = new MobEffectInstance(
                                TensuraMobEffects.getReference((RegistrySupplier) NightmareMobEffects.MAGICULE_REACTOR),
                                40,
                                lvl,
                                true, false, true);
                        entity.addEffect(magiculeReactor);
                    }
                }
                return true;
            }
            case 1: { // Reactor
                // When the passive reactor is active, holding mode 1 returns false so the reactor
                // is not driven from both paths.
                if (instance.isMastered(entity) && instance.isToggled()) return false;

                // Runs a reactor cycle at held ticks 100, 200, 300 and so on.
                if (heldTicks % 100 == 0 && heldTicks > 0) {
                    activateReactor(instance, entity);
                }
                if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > 0) {
                    instance.addMasteryPoint(entity);
                }

                double s = entity.getAttributeValue(Attributes.SCALE) * 4;
                TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getRedAura(1, (float) s, -0.3f), 3, 0.03D);
                if (entity instanceof Player player) {
                    // playNotifySound plays only for this player and repeats on every held tick.
                    player.playNotifySound(SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1f, 1f);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Adds a configured fraction of maximum magicule, then rolls for a Rampage increase whose odds
     * depend on whether the addition passes the maximum.
     */
    private void activateReactor(ManasSkillInstance instance, LivingEntity entity) {
        var cfg = getCfg();
        var ex = TensuraStorages.getExistenceFrom(entity);
        double maxMP = EnergyHelper.getMaxMagicule(entity);
        double current = ex.getMagicule();

        // Magicule gain amount
        double gain = instance.isMastered(entity) ? cfg.reactorMpGainMastery : cfg.reactorMpGainBase;
        // Example: with maxMP 1000, current 950 and gain 0.1, newMP is 1050, which counts as
        // overflow below; this value is written back as computed at the end.
        double newMP = current + maxMP * gain;

        // Rampage chance depends on overflow
        boolean overflow = newMP > maxMP;
        double chance = overflow ? cfg.reactorOverflowChance : cfg.reactorRampageChance;
        // Mastery doubles the chance, so 0.1 becomes 0.2; any chance of 1 or more always succeeds
        // against nextFloat.
        if (instance.isMastered(entity)) chance *= 2;

        if (entity.getRandom().nextFloat() < chance) {
            // Amplifiers start at 0 for level 1, so the configured maximum minus one is the
            // highest amplifier. With maxRampage 5 the cap is 4: an amplifier of 3 rises to 4,
            // then stays at 4, and no effect at all starts at 0.
            int max = instance.isMastered(entity) ? cfg.maxRampageMastery - 1 : cfg.maxRampage - 1;
            MobEffectInstance currentEffect = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            int level = currentEffect != null
                    ? Math.min(currentEffect.getAmplifier() + 1, max)
                    : 0;

            int duration = instance.isMastered(entity) ? cfg.reactorDurationMastery : cfg.reactorDurationBase;
            var rampage = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                    duration, level, true, false, true);

            // Applied through TensuraMobEffect.addEffect with the entity as source and this skill
            // as source ability, matching what onPlayerDeath later reads back from the instance.
            TensuraMobEffect.addEffect(entity, rampage,
                    entity, this, 0);
        }

        // The magicule is written whether or not the Rampage roll succeeded.
        ex.setMagicule(newMP);
        ex.markDirty();
    }

    /**
     * Only the sign of delta counts; each scroll moves output by one configured step.
     */
    private void changeOutput(ManasSkillInstance instance, LivingEntity entity, double delta) {
        CompoundTag tag = instance.getOrCreateTag();
        int oldOutput = tag.getInt("satanael_output");

        var cfg = getCfg();
        int step = cfg.outputStepPercent;

        int newOutput = oldOutput + (delta > 0 ? step : -step);
        // Example: output 195 with step 10 gives 205, clamped to 200; at 200, further upward
        // scrolls leave it unchanged, so no message or markDirty follows.
        newOutput = Mth.clamp(newOutput, 0, 200); // 0% to 200%

        if (newOutput != oldOutput) {
            tag.putInt("satanael_output", newOutput);

            if (entity instanceof Player player) {
                // 150 shows as "150% (1.5x)".
                double multiplier = newOutput / 100.0; // e.g. 1.5x
                player.displayClientMessage(
                        Component.literal(newOutput + "%" + " (" + multiplier + "x)")
                                .withStyle(ChatFormatting.DARK_AQUA),
                        true);
            }

            instance.markDirty();
        }
    }

    //Stampede
    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        // Stampede runs only for players who hold this skill and have Rampage at or above the
        // configured level.
        if (!(event.getEntity() instanceof Player player)) return;

        var inst = SkillUtils.getSkillOrNull(player, this);
        if (inst == null) return;

        // --- Only trigger if Rampage exists and high enough ---
        MobEffectInstance rampage = player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        if (rampage == null) return;

        int level = rampage.getAmplifier();
        var cfg = getCfg();
        // stampedeMinLevel is compared with the raw amplifier, so it is measured from 0.
        if (level < cfg.stampedeMinLevel) return;

        // --- Cooldown check ---
        long now = player.level().getGameTime();
        CompoundTag tag = inst.getOrCreateTag();
        // A missing key reads as 0, so the first Stampede passes the check; afterwards it waits
        // until game time reaches the stored value.
        long last = tag.getLong("stampede_cooldown");
        if (now < last) return;

        // --- Cancel death ---
        event.setCanceled(true);
        // Death is cancelled just above, and health is refilled to the maximum.
        player.setHealth(player.getMaxHealth());

        // --- Subtract Rampage level ---
        int newLevel = Math.max(0, level - cfg.stampedeCost);
        // Rampage is re-added at the lower amplifier, keeping its duration, flags, source and
        // source ability. Example: amplifier 6 with cost 3 gives 3; a cost above the level gives 0
        // instead of removing the effect.
        TensuraMobEffect.addEffect(player, TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), rampage.getDuration(), newLevel, rampage.isAmbient(), rampage.isVisible(), rampage.showIcon(),
                ((TensuraMobEffectInstance) rampage).tensura$getSource(), ((TensuraMobEffectInstance) rampage).tensura$getSourceAbility());

        // --- Set cooldown ---
        tag.putLong("stampede_cooldown", now + cfg.stampedeCooldown);

        // --- Random takeover chance ---
        if (player.level().random.nextDouble() < cfg.stampedeTakeoverChance) {
            // The takeover is rolled only after the death is already cancelled and the cooldown is
            // set, so it never decides survival.
            startTakeover(player, inst);
        }
    }

    /**
     * Sets the takeover flag and end time, hides and freezes the player, places a clone with no
     * magicule at the player's position, records its UUID and switches the client camera to it.
     */
    private void startTakeover(Player player, ManasSkillInstance inst) {
        ServerPlayer sp = (ServerPlayer) player;
        var level = player.level();
        CompoundTag tag = inst.getOrCreateTag();
        tag.putBoolean("stampede_takeover", true);
        // The end time is stored here. The takeover ends when the clone dies or this time passes.
        tag.putLong("stampede_takeover_end", level.getGameTime() + getCfg().stampedeTakeoverDuration);

        player.setInvisible(true);
        player.setInvulnerable(true);
        player.setNoGravity(true);
        player.setDeltaMovement(0, 0, 0);

        // Summon decoy clone
        CloneEntity clone = summonClone(inst, player, level, 0, 0, player.position());
        // The stored UUID is how onCloneDeath recognises this clone and how stopTakeover finds it
        // to discard it.
        tag.putUUID("stampede_clone", clone.getUUID());

        // The camera packet goes only to this player's client, so the view follows the clone while
        // the server player stays hidden in place.
        sp.connection.send(new ClientboundSetCameraPacket(clone));
    }

    /**
     * The clone is tamed to a player owner so owner lookups, such as the one in onCloneDeath,
     * resolve to that player. Health is set after stats are copied so it matches the copied
     * maximum. Magicule is capped by the given EP, and the clone is added to the level only after
     * its position and rotation are set.
     */
    public static CloneEntity summonClone(ManasSkillInstance instance, LivingEntity entity, Level level, double EP, double currentEP, Vec3 position) {
        EntityType<CloneEntity> type = (EntityType<CloneEntity>) HumanEntityTypes.CLONE.get();
        CloneEntity clone = new CloneEntity(type, level);
        if (entity instanceof Player player) {
            clone.tame(player);
        }
        clone.setSkill(instance);
        clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.ALL, true);
        CloneEntity.copyStatusEffect(entity, clone, CloneEntity.CopySkill.ALL, false);
        clone.setHealth(clone.getMaxHealth());
        EnergyHelper.setMaxMagicule(clone, EP);
        EnergyHelper.setMaxAura(clone, 50);
        IExistence ex = TensuraStorages.getExistenceFrom(clone);
        // The current value is clamped to EP; startTakeover passes 0 for both, so the clone has no
        // magicule.
        ex.setMagicule(Math.min(currentEP, EP));
        ex.markDirty();
        clone.setPos(position);
        CloneEntity.copyRotation(entity, clone);
        level.addFreshEntity(clone);

        // A null player argument plays the split sound to everyone nearby, at the owner's
        // position.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), (SoundEvent) TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        double size = clone.getAttributeValue(Attributes.SCALE) * 4;
        TensuraParticleHelper.addServerAuraParticles(clone, TensuraParticleUtils.getBlackAura(0.5f, (float) size, -0.3f), 10, 0.01D);

        return clone;
    }

    /**
     * Reverses startTakeover: clears the flag, returns the camera to the player and restores
     * visibility, vulnerability and gravity. "stampede_takeover_end" is left in the tag, but the
     * cleared flag stops onPlayerTick from checking it.
     */
    private void stopTakeover(Player player, ManasSkillInstance inst) {
        ServerPlayer sp = (ServerPlayer) player;

        CompoundTag tag = inst.getOrCreateTag();
        tag.putBoolean("stampede_takeover", false);
        sp.connection.send(new ClientboundSetCameraPacket(player));
        player.setInvisible(false);
        player.setInvulnerable(false);
        player.setNoGravity(false);
        player.setDeltaMovement(0, 0, 0);

        // Discard clone
        if (tag.hasUUID("stampede_clone")) {
            UUID id = tag.getUUID("stampede_clone");
            // getEntity returns null when the clone is no longer present, for example after it has
            // died, and then only the tag entry is removed.
            Entity clone = ((ServerLevel) player.level()).getEntity(id);
            if (clone != null) clone.discard();
            tag.remove("stampede_clone");
        }
    }

    @SubscribeEvent
    public void onCloneDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CloneEntity clone)) return;

        // --- Get the owner (the player who owns this clone) ---
        LivingEntity owner = clone.getOwner();
        // The owner comes from the tame call in summonClone; clones with non-player owners are
        // ignored.
        if (!(owner instanceof Player player)) return;

        var inst = SkillUtils.getSkillOrNull(player, this);
        if (inst == null) return;

        // Only the clone whose UUID matches the stored takeover clone ends the takeover; other
        // clones owned by the player pass through.
        CompoundTag tag = inst.getOrCreateTag();

        // --- Check if there is a takeover clone ---
        if (!tag.hasUUID("stampede_clone")) return;

        // --- Check if this clone is the takeover clone ---
        if (!clone.getUUID().equals(tag.getUUID("stampede_clone"))) return;

        // --- Stop takeover ---
        stopTakeover(player, inst);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs after each server player tick; together with onCloneDeath, whichever condition
        // comes first ends the takeover.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        var inst = SkillUtils.getSkillOrNull(player, this);
        if (inst == null) return;

        CompoundTag tag = inst.getOrCreateTag();
        if (!tag.getBoolean("stampede_takeover")) return;

        // Game time is compared with the end written by startTakeover, so the takeover lasts
        // stampedeTakeoverDuration ticks at most.
        if (player.level().getGameTime() >= tag.getLong("stampede_takeover_end")) {
            stopTakeover(player, inst);
        }
    }

    /**
     * On any respawn except leaving the End, the skill is switched off, so the passive reactor
     * does not keep running after death.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {
        if (!conqueredEnd && instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(owner);
        }
    }
}
