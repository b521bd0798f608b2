/*
 * Implements an ultimate skill whose EP requirement passes only when the ULTIMATED_SKILLS gamerule
 * is on and both GREED and GREAT_SAGE are mastered. Learning it removes those two skills and
 * records the learner's UUID as owner; a later learner with a different UUID instead loses seven
 * related skills, gains magicules and has the unlock cancelled. Once held, it cycles through nine
 * modes: onPressed dispatches modes 1–6 (five projectiles and a lightning bolt), and onHeld
 * dispatches modes 7–9 (mist, breath and a held lock-on kill). State is shared through the
 * skillOwner and messageSent fields of this object and the heldTicks, heldSeconds and target keys
 * of each instance's tag.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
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
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.smithing.SmithingCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import com.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import com.github.manasmods.tensura.entity.magic.projectile.DimensionCutProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.GravitySphereProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.IceLanceProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.PoisonCutterProjectile;
import com.github.manasmods.tensura.entity.magic.skill.WaterBladeProjectile;
import com.github.manasmods.tensura.item.templates.custom.SmithingSchematicItem;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.TensuraAdvancementsHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * The constructor fixes the type to ULTIMATE. The icon reuses the tome texture under the
 * trnightmare namespace.
 */
public class OrobasSkill extends Skill {
    /**
     * Set by the successful branch of the learning override and compared there against each later
     * learner. It is a plain field of this object and is not written into any skill tag.
     */
    private UUID skillOwner = null;
    /**
     * Set once the learn_failed message has gone out and never reset here, so across all players
     * that message is sent at most once for the life of this object.
     */
    private boolean messageSent = false;

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/tome.png");
    }

    public OrobasSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * newEP is ignored. A skill the player lacks maps to false through orElse, so both skills must
     * be present and mastered for a true result.
     */
    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // These locals hold GREED and GREAT_SAGE, looked up from the skill registry by id.
        ManasSkill survivorSkill = (ManasSkill) SkillAPI.getSkillRegistry().getValue(UniqueSkills.GREED.getId());
        ManasSkill berserkerSkill = (ManasSkill) SkillAPI.getSkillRegistry().getValue(UniqueSkills.GREAT_SAGE.getId());
        return storage.getSkill(survivorSkill).map(instance -> instance.isMastered(entity)).orElse(false) &&
                storage.getSkill(berserkerSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    public double onLearnSkill(Player player, LivingEntity entity) {
        if (entity instanceof Player) {
            SmithingCapability.getFrom(player).ifPresent(cap -> {
                for (Item item : ForgeRegistries.ITEMS) {
                    // Walks the whole item registry and unlocks each SmithingSchematicItem the
                    // capability lacks; known schematics are skipped. A single sync follows the
                    // loop rather than one per unlock.
                    if (item instanceof SmithingSchematicItem schematic && !cap.hasSchematic(item)) {
                        cap.unlockSchematic(new ItemStack(schematic));
                    }
                }
                SmithingCapability.sync(player);
                if (player instanceof ServerPlayer serverPlayer) {
                    TensuraAdvancementsHelper.grant(serverPlayer, TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
                }
            });
        }
        return 0;
    }

    /**
     * Handles the unlock event in three ways: reject and compensate a second owner, let the unlock
     * proceed untouched when the two prerequisites are not both mastered, or consume the
     * prerequisites and claim ownership.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative mastery or a temporary grant leaves the event alone, so neither path below runs
        // and no owner is recorded.
        if (!(instance.getMastery() >= 0) || instance.isTemporarySkill()) {
            return;
        }
        if (entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill forbiddenSkill1 = UniqueSkills.GREED.get();
            Skill forbiddenSkill2 = UniqueSkills.GREAT_SAGE.get();
            Skill forbiddenSkill3 = ExtraSkills.SOUND_DOMINATION.get();
            Skill forbiddenSkill4 = ExtraSkills.GRAVITY_DOMINATION.get();
            Skill forbiddenSkill5 = io.github.Memoires.trmysticism.registry.skill.ExtraSkills.DARKNESS_DOMINATION.get();
            Skill forbiddenSkill6 = io.github.Memoires.trmysticism.registry.skill.ExtraSkills.MANA_MANIPULATION.get();
            Skill forbiddenSkill7 = UltimateSkills.SOLOMON.get();
            // Another player already owns this skill: strip the related skills and compensate with magicules
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                // Each of the seven skills is forgotten only if present; missing ones are skipped
                // by ifPresent, so a player holding none of them still receives the compensation
                // below.
                storage.getSkill(forbiddenSkill1).ifPresent(storage::forgetSkill);
                storage.getSkill(forbiddenSkill2).ifPresent(storage::forgetSkill);
                storage.getSkill(forbiddenSkill3).ifPresent(storage::forgetSkill);
                storage.getSkill(forbiddenSkill4).ifPresent(storage::forgetSkill);
                storage.getSkill(forbiddenSkill5).ifPresent(storage::forgetSkill);
                storage.getSkill(forbiddenSkill6).ifPresent(storage::forgetSkill);
                storage.getSkill(forbiddenSkill7).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    // Adds a flat 10,000,000 to the base magicule, e.g. 5,000,000 becomes
                    // 15,000,000. Sync and EP update follow so the new total reaches the client
                    // and the EP figure.
                    cap.setBaseMagicule(cap.getBaseMagicule() + 10_000_000.0, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                // Because messageSent lives on this object, only the first rejected player ever
                // sees this message; later rejected players still lose skills and gain magicules
                // silently.
                if (!messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    messageSent = true;
                }
                // Cancelling the event stops the unlock, so the rejected player never holds this
                // skill even though the other skills are already gone.
                event.setCanceled(true);
                return;
            }
            // When either prerequisite is not mastered, the method returns without cancelling, so
            // the skill is learned without removing anything or setting the owner.
            if (!SkillUtils.isSkillMastered(player, UniqueSkills.GREED.get()) || !SkillUtils.isSkillMastered(player, UniqueSkills.GREAT_SAGE.get())) {
                return;
            }
            Skill previousSkill = UniqueSkills.GREED.get();
            Skill previousSkill2 = UniqueSkills.GREAT_SAGE.get();
            Skill currentSkill = instance.getSkill();
            // The two prerequisites are consumed before the message is sent and the owner
            // recorded; the message names GREED and this skill.
            storage.getSkill(previousSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(previousSkill2).ifPresent(storage::forgetSkill);
            player.m_5661_(Component.m_237110_("trnightmare.skill.orobas.obtainment",
                            previousSkill.getName(), currentSkill.getName())
                    .m_130940_(ChatFormatting.DARK_PURPLE), false);
            // From here on any other UUID reaching this override takes the rejection branch above.
            this.skillOwner = player.m_20148_();
            // The cast requires this to run with a ServerPlayer; the grant reuses the same
            // MASTER_SMITH advancement as the schematic overload.
            TensuraAdvancementsHelper.grant((ServerPlayer) player, TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
        }
    }

    @Override
    public double getObtainingEpCost() {
        // EP cost of obtaining this skill: 22,500,000.
        return 22_500_000;
    }

    @Override
    public int modes() {
        return 9;
    }

    /**
     * Wraps within 1..modes(): forward from 9 gives 1, reverse from 1 gives 9, and any other mode
     * steps by one.
     */
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse)
            return instance.getMode() == 1 ? modes() : instance.getMode() - 1;
        else
        return instance.getMode() == modes() ? 1 : instance.getMode() + 1;
    }

    @Override
    public Component getModeName(int mode) {
        // Mode numbers here match the dispatch in onPressed (1–6) and onHeld (7–9); any value
        // outside 1–9 gets an empty component.
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.orobas.ice");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.orobas.dimension");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.orobas.gravity");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.orobas.tempest");
            case 5 -> Component.m_237115_("trnightmare.skill.mode.orobas.bolt");
            case 6 -> Component.m_237115_("trnightmare.skill.mode.orobas.poison");
            case 7 -> Component.m_237115_("trnightmare.skill.mode.orobas.hunger");
            case 8 -> Component.m_237115_("trnightmare.skill.mode.orobas.breath");
            case 9 -> Component.m_237115_("trnightmare.skill.mode.orobas.death");
            default -> Component.m_237119_();
        };
    }

    /**
     * A fresh list is built on every call. It stays empty while the instance is not toggled;
     * otherwise it holds the abnormal-condition effects plus eighteen more listed below.
     */
    @Override
    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) return list;
        list.addAll(AbnormalConditionNullification.getAbnormalEffects());
        list.add(TensuraMobEffects.CHILL.get());
        list.add(TensuraMobEffects.BLACK_BURN.get());
        list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
        list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
        list.add(TensuraMobEffects.TRUE_BLINDNESS.get());
        list.add(TensuraMobEffects.ANTI_SKILL.get());
        list.add(TensuraMobEffects.MAGICULE_POISON.get());
        list.add(TensuraMobEffects.DISINTEGRATING.get());
        list.add(TensuraMobEffects.SOUL_DRAIN.get());
        list.add(TensuraMobEffects.FEAR.get());
        list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
        list.add(TensuraMobEffects.INFECTION.get());
        list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
        list.add(TensuraMobEffects.SILENCE.get());
        list.add(TensuraMobEffects.REST.get());
        list.add(TensuraMobEffects.SLEEP_MODE.get());
        list.add(TensuraMobEffects.DROWSINESS.get());
        list.add(TensuraMobEffects.CURSE.get());
        return list;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // The magicule check runs before any dispatch, so a player who cannot pay gets no
        // projectile, no mastery point and no cooldown.
        if (SkillHelper.outOfMagicule(entity, instance))
            return;
        Level level = entity.m_9236_();
        instance.getOrCreateTag();
        // Only modes 1–6 respond to a press; 7–9 fall through this switch and are handled in
        // onHeld.
        switch (instance.getMode()) {
            case 1 -> iceBlade(instance, entity, level);
            case 2 -> Dimension(instance, entity, level);
            case 3 -> Gravity(instance, entity, level);
            case 4 -> Tempest(instance, entity, level);
            case 5 -> Bolt(instance, entity, level);
            case 6 -> Poison(instance, entity, level);
        }
    }

    @Override
    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on every call while the skill is held, so the magicule check and tick counter below
        // advance once per call.
        if (SkillHelper.outOfMagicule(entity, instance))
            return;
        Level level = entity.m_9236_();
        CompoundTag tag = instance.getOrCreateTag();
        // heldTicks is read before the increment and that earlier value goes to Death, so the
        // first call passes 0. The counter is not reset anywhere here, so it carries over between
        // holds.
        int heldTicks = tag.m_128451_("heldTicks");
        tag.m_128405_("heldTicks", heldTicks + 1);
        switch (instance.getMode()) {
            case 7 -> Hunger(instance, entity, level);
            case 8 -> Breath(instance, entity, level);
            case 9 -> Death(instance, entity, heldTicks);
        }
    }

    /**
     * Each projectile method rechecks the mode, so calling one directly with another mode does
     * nothing. All five share cooldown 1, damage 2750, speed 1.5 and a mastery point before
     * firing.
     */
    public void iceBlade (ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 1)
            return;
        addMasteryPoint(instance, entity);
        instance.setCoolDown(1);
        IceLanceProjectile projectile = new IceLanceProjectile(level, entity);
        projectile.setDamage(2750);
        projectile.setSpeed(1.5f);
        projectile.setSkill(instance);
        // The magicule cost is attached to the projectile as well as checked up front in
        // onPressed.
        projectile.setMpCost(magiculeCost(entity, instance));
        projectile.setPosAndShoot(entity);
        level.m_7967_(projectile);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public void Dimension (ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 2)
            return;
        addMasteryPoint(instance, entity);
        instance.setCoolDown(1);
        DimensionCutProjectile projectile = new DimensionCutProjectile(level, entity);
        projectile.setDamage(2750);
        projectile.setSpeed(1.5f);
        projectile.setSkill(instance);
        projectile.setMpCost(magiculeCost(entity, instance));
        projectile.setPosAndShoot(entity);
        level.m_7967_(projectile);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public void Gravity (ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 3)
            return;
        addMasteryPoint(instance, entity);
        instance.setCoolDown(1);
        GravitySphereProjectile projectile = new GravitySphereProjectile(level, entity);
        projectile.setDamage(2750);
        projectile.setSpeed(1.5f);
        projectile.setSkill(instance);
        projectile.setMpCost(magiculeCost(entity, instance));
        projectile.setPosAndShoot(entity);
        level.m_7967_(projectile);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public void Tempest (ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 4)
            return;
        addMasteryPoint(instance, entity);
        instance.setCoolDown(1);
        WaterBladeProjectile projectile = new WaterBladeProjectile(level, entity);
        projectile.setDamage(2750);
        projectile.setSpeed(1.5f);
        projectile.setSkill(instance);
        projectile.setMpCost(magiculeCost(entity, instance));
        projectile.setPosAndShoot(entity);
        level.m_7967_(projectile);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * The bolt deals 5500 damage, twice the projectiles' 2750, and sets no cooldown in this
     * method.
     */
    public void Bolt (ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 5) return;
        BlackLightningBolt bolt = new BlackLightningBolt(level, entity);
        // Owner, magicule cost, damage and extra visual are set only for a ServerPlayer caster;
        // any other caster spawns a bolt with just the radius, skill and position below.
        if (entity instanceof ServerPlayer serverPlayer) {
            bolt.m_20879_(serverPlayer);
            bolt.setMpCost(magiculeCost(entity, instance));
            bolt.setTensuraDamage(5500);
            bolt.setAdditionalVisual(4);
        }
        // Radius, skill and position apply to every caster; the bolt spawns at the caster's own
        // coordinates and the caster swings the main hand.
        bolt.setRadius(5);
        bolt.setSkill(instance);
        bolt.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        level.m_7967_(bolt);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);
    }

    public void Poison (ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 6)
            return;
        addMasteryPoint(instance, entity);
        instance.setCoolDown(1);
        PoisonCutterProjectile projectile = new PoisonCutterProjectile(level, entity);
        projectile.setDamage(2750);
        projectile.setSpeed(1.5f);
        projectile.setSkill(instance);
        projectile.setMpCost(magiculeCost(entity, instance));
        projectile.setPosAndShoot(entity);
        level.m_7967_(projectile);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Returns early when the mode is 1 or when m_6144_ is true on the entity; otherwise it spawns
     * gluttony mist through spawnPredationMist and plays a sound at the entity's block position.
     */
    public void Hunger (ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() == 1) return;
        instance.getOrCreateTag();
        if (entity.m_6144_()) return;
        BreathEntity.spawnPredationMist((EntityType) TensuraEntityTypes.GLUTTONY_MIST.get(), entity, instance, 50, (float) 7.0D, 1, true);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Same early returns as Hunger, but it spawns a black flame breath entity through
     * spawnBreathEntity.
     */
    public void Breath (ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() == 1) return;
        instance.getOrCreateTag();
        if (entity.m_6144_()) return;
        BreathEntity.spawnBreathEntity((EntityType) TensuraEntityTypes.BLACK_FLAME_BREATH.get(), entity, instance, 50);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Counts held seconds against one target within reach 5.0 and fires a damaging hit once ten
     * seconds are reached. Every path returns false, and onHeld ignores the result.
     */
    public boolean Death(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        int second = tag.m_128451_("heldSeconds");
        LivingEntity target = (LivingEntity)SkillHelper.getTargetingEntity(LivingEntity.class, entity, 5.0D, 0.5D, true, true);
        if (target != null) {
            // Once a target is stored in the tag, a different entity under the crosshair clears
            // the counter and the stored target, so the count starts again on the new one.
            if (tag.m_128441_("target") && !Objects.equals(tag.m_128342_("target"), target.m_20148_())) {
                tag.m_128405_("heldSeconds", 0);
                tag.m_128473_("target");
                return false;
            } else {
                // A Player whose m_150110_().f_35934_ is true is neither stored nor counted, so
                // the count never advances on such a target.
                if (target instanceof Player player) {
                    if (player.m_150110_().f_35934_) {
                        return false;
                    }
                }
                tag.m_128362_("target", target.m_20148_());
                // With heldTicks starting at 0, seconds rise on ticks 0, 20, 40 and so on; the
                // rise at tick 180 makes the value 10, so the hit fires on the next call, tick
                // 181.
                if (heldTicks % 20 == 0) {
                    tag.m_128405_("heldSeconds", second + 1);
                }
                if (entity instanceof ServerPlayer player) {
                    // The action-bar text shows the value read before this call's increment,
                    // against a fixed maximum of 10.
                    MutableComponent timeLeft = Component.m_237110_("tensura.skill.time_held.max", new Object[]{second, 10}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD));
                    player.m_5661_(timeLeft, true);
                    TensuraParticleHelper.addServerParticlesAroundSelfToOnePlayer(player, target, ParticleTypes.f_123790_, 1.0D);
                }
                // second is the pre-increment value, so the hit needs heldSeconds to have reached
                // 10 on an earlier call. Counter and target are cleared before the magicule check,
                // so running out of magicules still restarts the count.
                if (second >= 10) {
                    tag.m_128405_("heldSeconds", 0);
                    tag.m_128473_("target");
                    if (SkillHelper.outOfMagicule(entity, instance)) {
                        return false;
                    } else {
                        this.addMasteryPoint(instance, entity);
                        // The damage amount is ten times target.m_21233_(): a value of 20 gives
                        // 200. Particles and both chat messages follow only when the damage call
                        // returns true.
                        if (target.m_6469_(this.sourceWithMP(TensuraDamageSources.deathWish(entity), entity, instance), target.m_21233_() * 10.0F)) {
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.DARK_RED_LIGHTNING_SPARK.get());
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.BLACK_LIGHTNING_EFFECT.get());
                            if (entity instanceof ServerPlayer serverPlayer) {
                                serverPlayer.m_213846_(Component.m_237113_(target.m_7755_().getString() + " has fallen to Source Kill!"));
                            }
                            if (target instanceof ServerPlayer targetPlayer) {
                                targetPlayer.m_213846_(Component.m_237113_("You were consumed by " + entity.m_7755_().getString() + "'s Source Kill!"));
                            }
                            return false;
                        }
                    }
                }
                return false;
            }
        }
        // Reached when no living entity is found within 5.0; the tag is left unchanged, so
        // heldSeconds and the stored target stay as they were.
        return false;
    }
}
