/*
 * Implements a god-class ultimate skill that a player can keep only after mastering two
 * prerequisite ultimates, paying configured essence statistics and passing one-holder checks; on
 * success the prerequisites are forgotten and the holder is recorded with GodClassSkillHandler.
 * While the skill is toggled, each tick keeps the holder insane and spreads insanity to nearby
 * non-player mobs. Those mobs lose spiritual health at level 10 or higher, and their holy,
 * darkness and spiritual resistances are switched off. Insanity exists only as the amplifier of
 * the INSANITY effect, read and written through getInsanity and setInsanity. Six modes are cycled
 * by nextMode and dispatched from onPressed, except mode 5, which runs from onHeld; two death
 * listeners either revive the holder into a timed awakening kept in the instance tag or sacrifice
 * a nearby cultist, which castTruePact creates.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.handler.GodClassSkillHandler;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.NotNull;

/**
 * One skill object serves every holder, so its plain fields (icon frame, message flag) are shared
 * by all of them, while per-holder state goes in each instance's tag.
 */
public class XalighaSkill extends Skill {
    /**
     * Upper bound that setInsanity clamps to; level 20 is stored as effect amplifier 19.
     */
    private static final int MAX_INSANITY = 20;
    private static final int INSANITY_TICK_INTERVAL = 1200;
    /**
     * Awakening length in ticks, 60 seconds at 20 ticks per second; onDeath adds it to the current
     * game time.
     */
    private static final int AWAKEN_DURATION = 1200;
    private static final int AWAKEN_COOLDOWN = 24000;
    /** Game time at which the holder's awakening ends, kept in each holder's own instance tag. */
    private static final String AWAKENED_UNTIL = "xaligha.awakened_until";

    /**
     * A fixed id lets castDimensionalBarrier, onToggleOff and hasDimensionalBarrier find the same
     * modifier on the barrier attribute; the add path checks for it first, because an attribute
     * instance rejects a second modifier with an id it already holds.
     */
    protected static final UUID DIMENSIONAL_BARRIER_UUID = UUID.fromString("a923c67c-b98c-4e2b-bdb1-820501003a45");
    /**
     * 53 frames, indexed by currentFrame and wrapped with a modulo in getSkillIcon.
     */
    private static final ResourceLocation[] ICON_FRAMES = new ResourceLocation[] {
            new ResourceLocation("trnightmare", "textures/skills/xaligha_1.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_2.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_3.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_4.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_5.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_6.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_7.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_8.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_9.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_10.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_11.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_12.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_13.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_14.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_15.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_16.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_17.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_18.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_19.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_20.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_21.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_22.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_23.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_24.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_25.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_26.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_27.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_28.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_29.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_30.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_31.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_32.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_33.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_34.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_35.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_36.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_37.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_38.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_39.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_40.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_41.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_42.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_43.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_44.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_45.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_46.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_47.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_48.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_49.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_50.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_51.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_52.png"),
            new ResourceLocation("trnightmare", "textures/skills/xaligha_53.png")
    };
    private static final int FPS = 11;
    /**
     * Integer division: 1000 / 11 gives 90 ms per frame, so the 53 frames loop in about 4.8
     * seconds.
     */
    private static final long FRAME_DURATION_MS = 1000 / FPS;

    /**
     * Animation state for getSkillIcon; because it sits on the skill object, every drawn copy of
     * the icon shares one frame counter.
     */
    private long lastTime = 0L;
    private int currentFrame = 0;
    private UUID skillOwner = null;
    /**
     * Set after the first learn-failure message in onLearnSkill and not cleared in this class, so
     * that message goes out at most once per skill object, whichever player triggers it.
     */
    private boolean messageSent = false;

    public XalighaSkill() {
        super(SkillType.ULTIMATE);
    }

    // Animated icon: advances one frame every FRAME_DURATION_MS milliseconds.
    @Override
    public @NotNull ResourceLocation getSkillIcon() {
        // At most one frame is advanced per call, so if the icon is drawn less often than every 90
        // ms the animation slows down rather than skipping frames.
        long now = System.currentTimeMillis();
        if (now - lastTime >= FRAME_DURATION_MS) {
            currentFrame = (currentFrame + 1) % ICON_FRAMES.length;
            lastTime = now;
        }
        return ICON_FRAMES[currentFrame];
    }

    @Override
    public double getObtainingEpCost() {
        // Same amount as the magicule credited back in onLearnSkill when the god-class check
        // refuses.
        return 11750000D;
    }

    public int getMaxMastery() {
        return 3000;
    }

    /**
     * With the GOD_SKILLS gamerule off this returns false whatever the EP; otherwise BACCHUS and
     * MITHRAS must both be present and mastered, and a skill that isn't learned maps to false
     * through orElse.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.GOD_SKILLS))
            return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill bacchus = (ManasSkill) SkillAPI.getSkillRegistry().getValue(UltimateSkills.BACCHUS.getId());
        ManasSkill mithras = (ManasSkill) SkillAPI.getSkillRegistry().getValue(UltimateSkills.MITHRAS.getId());
        return storage.getSkill(bacchus).map(inst -> inst.isMastered(entity)).orElse(false)
            && storage.getSkill(mithras).map(inst -> inst.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary copies and non-player holders skip every check and cost
        // below.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()
                || !(entity instanceof Player player))
            return;

        ResourceLocation skillId = instance.getSkillId();
        Level level = entity.m_9236_();
        // If the skill id is recorded for a different UUID in this world, canceling the unlock
        // event stops the learn and the player is told the limit is reached.
        if (TRNHelper.GodClassUtils.isTakenByOther(skillId, player.m_20148_(), (ServerLevel) level)) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("trnightmare.skill.godclass.limit_reached")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill bacchusSkill = UltimateSkills.BACCHUS.get();
        Skill mithrasSkill = UltimateSkills.MITHRAS.get();

        // When the general god-class rule refuses, the unlock is not canceled; instead both
        // prerequisites are forgotten and the obtaining cost is credited back as base magicule,
        // then synced and EP recomputed so the client sees the new totals.
        if (!TRNHelper.GodClassUtils.canLearnGodClassSkill(player, skillId)) {
            storage.getSkill(bacchusSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(mithrasSkill).ifPresent(storage::forgetSkill);
            // Give back the magicule spent on obtaining the skill.
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 11750000D, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            if (!this.messageSent) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed")
                        .m_130940_(ChatFormatting.RED), false);
                this.messageSent = true;
            }
            return;
        }

        // Without both prerequisites mastered the method ends here, with no evolution and no
        // essence spent.
        if (!SkillUtils.isSkillMastered(player, bacchusSkill)
                || !SkillUtils.isSkillMastered(player, mithrasSkill))
            return;

        // Essence counts come from per-player item statistics, which only a ServerPlayer exposes
        // here; for any other Player all three stay 0, so hasAllEssence holds only if every
        // configured cost is 0 or less.
        int elderEssence = 0, soulEssence = 0, demonEssence = 0;
        if (player instanceof ServerPlayer serverPlayer) {
            elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            demonEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        }

        // Costs are read from the config on each learn.
        int elderCost = NightmareUltimateConfig.INSTANCE.XalighaElderCost.get();
        int soulCost = NightmareUltimateConfig.INSTANCE.XalighaSoulCost.get();
        int demonCost = NightmareUltimateConfig.INSTANCE.XalighaDemonCost.get();

        boolean hasAllEssence = elderEssence >= elderCost && soulEssence >= soulCost && demonEssence >= demonCost;
        boolean evolvedSuccessfully = false;

        if (hasAllEssence) {
            List<TensuraSkill> requiredSkills = List.of(bacchusSkill, mithrasSkill);
            // ultimateEvolution decides whether the two prerequisites evolve; if it refuses, only
            // the failure message is sent and the essence stays unspent.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success")
                        .m_130940_(ChatFormatting.GOLD), false);
                // Consume the essence counted in the usage statistics.
                if (player instanceof ServerPlayer serverPlayer) {
                    // Awarding a negative amount lowers the statistic. Since hasAllEssence proved
                    // count >= cost, Math.max picks -cost: with 12 elder essence and a cost of 10,
                    // max(-12, -10) = -10, which leaves 2.
                    serverPlayer.m_6278_(
                            Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()),
                            Math.max(-elderEssence, -elderCost));
                    serverPlayer.m_6278_(
                            Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()),
                            Math.max(-soulEssence, -soulCost));
                    serverPlayer.m_6278_(
                            Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()),
                            Math.max(-demonEssence, -demonCost));
                }
            } else {
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed")
                        .m_130940_(ChatFormatting.RED), false);
            }
        }

        // Only after a successful evolution are the prerequisites removed and the holder recorded
        // for this skill id under their UUID.
        if (evolvedSuccessfully) {
            // The current skill's name fills the second slot of the upgrade message, after the
            // Bacchus name.
            Skill currentSkill = (Skill) instance.getSkill();
            storage.getSkill(bacchusSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(mithrasSkill).ifPresent(storage::forgetSkill);
            player.m_5661_(Component.m_237110_("trnightmare.skill.upgrade_success_xaligha",
                            bacchusSkill.getName(), currentSkill.getName())
                    .m_130940_(ChatFormatting.DARK_PURPLE), false);
            if (player instanceof ServerPlayer serverPlayer) {
                GodClassSkillHandler.get(serverPlayer.f_19853_).addSkill(instance.getSkillId(), serverPlayer.m_20148_());
            }
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        // Only a player with the skill toggled on gets the aura.
        if (!instance.isToggled()) return;

        // Effect amplifiers count from 0, so amplifier - 1 gives insanity level 10 when mastered
        // or 5 otherwise, as getInsanity reads it; the 200-tick duration is renewed on every tick
        // the skill stays toggled.
        int amplifier = instance.isMastered(entity) ? 10 : 5;
        entity.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 200, amplifier - 1, false, false, true));

        // Box reaching 15 blocks in each direction from the holder's bounding box; players are
        // excluded, so the aura touches mobs only.
        List<LivingEntity> nearby = player.f_19853_.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(15.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        // Read once per tick: an awakening set by onDeath that hasn't reached its end game time
        // triples the drain below.
        boolean awakened = instance.getOrCreateTag().m_128454_(AWAKENED_UNTIL) > player.f_19853_.m_46467_();

        for (LivingEntity target : nearby) {
            if (TRNHelper.isPresenceConcealedAgainst(player, target)) continue;

            // Insanity spreads to targets that are less insane than the user.
            int playerInsanity = getInsanity(player);
            int targetInsanity = getInsanity(target);
            if (playerInsanity > targetInsanity) {
                addInsanity(target, 1);
            }

            // Reread after the possible increase, so a target that reaches 10 on this tick is
            // drained on this same tick.
            int insanity = getInsanity(target);
            if (insanity >= 10) {
                TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                    // The loss is a share of the current value, so it shrinks geometrically: at 1%
                    // per tick 1000 becomes 990, then 980.1; at 3% while awakened 1000 becomes
                    // 970, then 940.9.
                    double loss = (awakened ? 0.03D : 0.01D) * cap.getSpiritualHealth();
                    cap.setSpiritualHealth(cap.getSpiritualHealth() - loss);
                });
            }

            // Any insanity at all runs this every tick, so a resistance the target toggles back on
            // is switched off again on the next tick.
            if (insanity > 0) {
                toggleSpiritualHolyDarkResistances(target);
            }
        }
    }

    /**
     * Walks every learned skill and switches off only those of the three resistances that are
     * toggled on, calling onToggleOff so each can undo its own effects; onTick ignores the count
     * returned.
     */
    private static int toggleSpiritualHolyDarkResistances(LivingEntity entity) {
        int toggledCount = 0;
        for (ManasSkillInstance i : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            Skill skill = (Skill) i.getSkill();
            if (skill.equals(ResistanceSkills.HOLY_ATTACK_RESISTANCE.get())
                || skill.equals(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get())
                || skill.equals(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) {
                if (i.isToggled()) {
                    i.setToggled(false);
                    i.onToggleOff(entity);
                    toggledCount++;
                }
            }
        }
        return toggledCount;
    }

    private int getInsanity(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(TensuraMobEffects.INSANITY.get());
        // Insanity is the amplifier plus one, so amplifier 0 is level 1 and a missing effect is
        // level 0.
        return effect != null ? effect.m_19564_() + 1 : 0;
    }

    private void setInsanity(LivingEntity entity, int amount) {
        // Values above 20 are clamped; zero or less removes the effect, which is how halving level
        // 1 in castDeliriousDuet clears it (1 / 2 = 0).
        int level = Math.min(amount, MAX_INSANITY);
        if (level <= 0) {
            entity.m_21195_(TensuraMobEffects.INSANITY.get());
        } else {
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 200, level - 1, true, true));
        }
    }

    private void addInsanity(LivingEntity entity, int amount) {
        // Read-modify-write through the effect; adding 1 to a target already at 20 leaves it at 20
        // after the clamp.
        setInsanity(entity, getInsanity(entity) + amount);
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // Runs only for players holding this skill; the awakening end time sits in their own
        // instance tag, so each holder awakens on their own schedule.
        SkillAPI.getSkillsFrom(player).getSkill(this).ifPresent(instance -> {
            // The revive needs this holder's awakening to be over and no cooldown. Canceling the
            // death keeps the player alive and awakens them for AWAKEN_DURATION ticks, and the
            // 24000-tick cooldown is 20 minutes at 20 ticks per second.
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.m_128454_(AWAKENED_UNTIL) > player.f_19853_.m_46467_() || instance.onCoolDown()) return;
            tag.m_128356_(AWAKENED_UNTIL, player.f_19853_.m_46467_() + AWAKEN_DURATION);
            event.setCanceled(true);
            instance.setCoolDown(AWAKEN_COOLDOWN);
            // Health is set to 1 rather than refilled.
            player.m_21153_(1.0F);
            TensuraEPCapability.getFrom(player).ifPresent(cap -> {
                // EP is multiplied tenfold: 2,000,000 EP becomes 20,000,000.
                cap.setEP(player, cap.getEP() * 10D);
            });
            player.m_5661_(Component.m_237115_("trnightmare.skill.xaligha.awaken"), true);
            player.f_19853_.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.0F, 0.5F);
        });
    }

    // A nearby cultist with the lowest EP dies in place of the player.
    @SubscribeEvent
    public void onGrandCultSubstitution(LivingDeathEvent event) {
        // No skill is checked on the dying player: any player with a living cultist in the
        // 50-block box is saved. Both listeners take the same death event, and with default
        // SubscribeEvent settings a listener is not called for an event already canceled, so
        // whichever rescue runs first prevents the other.
        if (!(event.getEntity() instanceof Player player)) return;
        // Cultists are entities holding the CULTIST skill, which castTruePact grants; dead or
        // dying ones are left out.
        List<LivingEntity> cultists = player.f_19853_.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(50.0),
                e -> e != player && SkillUtils.hasSkill(e, UniqueSkills.CULTIST.get()) && !e.m_21224_());
        if (cultists.isEmpty()) return;

        // The list is not empty here, so min returns an entity.
        LivingEntity lowest = cultists.stream()
                .min(Comparator.comparingDouble(TensuraEPCapability::getEP)).orElse(null);
        if (lowest != null) {
            // The cultist's death is not confirmed: the player is healed and the death canceled
            // whether or not this damage kills it.
            lowest.m_6469_(DamageSource.f_19317_, Float.MAX_VALUE);
            player.m_21153_(player.m_21233_());
            player.m_5661_(Component.m_237115_("trnightmare.skill.xaligha.cult_save"), true);
            event.setCanceled(true);
        }
    }

    public Component getModeName(int mode) {
        // Modes 1 to 6 map to translation keys; any other number, including 0, gives an empty
        // component.
        MutableComponent component = switch (mode) {
            case 1 -> Component.m_237115_("trnighmare.skill.mode.xaligha.duet");
            case 2 -> Component.m_237115_("trnighmare.skill.mode.xaligha.tenor");
            case 3 -> Component.m_237115_("trnighmare.skill.mode.xaligha.pact");
            case 4 -> Component.m_237115_("trnighmare.skill.mode.xaligha.barrier");
            case 5 -> Component.m_237115_("trnighmare.skill.mode.xaligha.grasp");
            case 6 -> Component.m_237115_("trnighmare.skill.mode.xaligha.fangs");
            default -> Component.m_237119_();
        };
        return component;
    }

    public int modes() {
        return 6;
    }

    /**
     * Cycles through 1 to 6 with wrap-around: forward from 6 goes to 1, reverse from 1 goes to 6,
     * and reverse from 3 gives 2.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 6 : instance.getMode() - 1;
        }
        return instance.getMode() == 6 ? 1 : instance.getMode() + 1;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // The magicule check runs before the dispatch; mode 5 has no case because the grasp is
        // driven by onHeld, and castDimensionalBarrier and castFangsOfRuin repeat the check
        // themselves.
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        if (!(entity instanceof Player player)) return;
        Level level = entity.m_9236_();

        switch (instance.getMode()) {
            case 1 -> castDeliriousDuet(instance, entity, player);
            case 2 -> castTrunembraTenor(instance, entity, player);
            case 3 -> castTruePact(instance, entity, player);
            case 4 -> castDimensionalBarrier(instance, entity);
            case 6 -> castFangsOfRuin(instance, entity, level);
        }
    }

    /**
     * Toggles the barrier modifier on the holder; the removal branch plays a sound and sets no
     * cooldown.
     */
    public void castDimensionalBarrier(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        AttributeInstance attr = entity.m_21051_(TensuraAttributeRegistry.BARRIER.get());
        if (attr == null) return;

        // Pressing again removes an active barrier.
        if (attr.m_22111_(DIMENSIONAL_BARRIER_UUID) != null) {
            attr.m_22120_(DIMENSIONAL_BARRIER_UUID);
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            // The 10-tick cooldown is set only when raising the barrier.
            instance.setCoolDown(10);
            // Barrier points are twice max health: 20 max health gives 40. The value is fixed when
            // added and does not follow later changes to max health.
            double barrierPoints = entity.m_21233_() * 2.0F;
            attr.m_22118_(new AttributeModifier(DIMENSIONAL_BARRIER_UUID, "Dimensional Barrier", barrierPoints, AttributeModifier.Operation.ADDITION));
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Switching the skill off removes the barrier, so it can't outlast the skill's active state.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attr = entity.m_21051_(TensuraAttributeRegistry.BARRIER.get());
        if (attr != null && attr.m_22111_(DIMENSIONAL_BARRIER_UUID) != null) {
            attr.m_22120_(DIMENSIONAL_BARRIER_UUID);
        }
    }

    /**
     * onTakenDamage uses this to decide whether absorption applies; a missing barrier attribute
     * counts as no barrier.
     */
    public static boolean hasDimensionalBarrier(LivingEntity entity) {
        AttributeInstance attr = entity.m_21051_(TensuraAttributeRegistry.BARRIER.get());
        return attr != null && attr.m_22111_(DIMENSIONAL_BARRIER_UUID) != null;
    }

    // The barrier absorbs non-magic damage by spending magicule (30 per point of damage).
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!hasDimensionalBarrier(entity)) return;

        DamageSource source = event.getSource();
        // Damage classed as Tensura magic passes through untouched; only other damage is paid for
        // with magicule.
        boolean isSkillDamage = DamageSourceHelper.isTensuraMagic(source);

        if (!isSkillDamage) {
            float blocked = event.getAmount();
            // 30 magicule per damage point is requested. A positive result is turned back into
            // points by dividing by 30 and subtracted: with 10 damage and a result of 150, 5
            // points are removed and 5 are taken.
            double cost = SkillHelper.outOfMagiculeStillConsume(entity, blocked * 30.0F);

            if (cost > 0) {
                float reduced = (float) (cost / 30.0F);
                event.setAmount(blocked - reduced);
            } else {
                event.setCanceled(true);
                Entity attacker = source.m_7639_();
                if (attacker instanceof LivingEntity livingAttacker) {
                    livingAttacker.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 200, 0));
                }
            }
        }
    }

    private void castDeliriousDuet(ManasSkillInstance instance, LivingEntity entity, Player player) {
        // The target must be within 15 blocks in the holder's line of sight; with none found
        // nothing is applied.
        LivingEntity target = SkillHelper.getTargetingEntity(player, 15.0, false);
        if (target == null) return;
        applyDelirium(target, player);
        // Integer halving of the user's own level: 10 becomes 5, and 1 becomes 0, which removes
        // the effect.
        setInsanity(player, getInsanity(player) / 2);
        player.m_5661_(Component.m_237110_("trnightmare.skill.xaligha.duet_cast", target.m_7755_()), true);
    }

    private void castTrunembraTenor(ManasSkillInstance instance, LivingEntity entity, Player player) {
        // 30-block box around the holder that, unlike the passive aura, includes players.
        List<LivingEntity> targets = player.f_19853_.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(30.0),
                e -> e != player && e.m_6084_());

        for (LivingEntity target : targets) {
            addInsanity(target, 1);
            TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                // The 5-point spiritual cut applies only when the target's last damage source
                // counts as spatial, and Math.max keeps it at 0 or above: 3 becomes 0.
                if (DamageSourceHelper.isSpatialDamage(target.m_21225_())) {
                    double maxReduction = cap.getSpiritualHealth();
                    cap.setSpiritualHealth(Math.max(0, maxReduction - 5));
                }
            });
        }
        player.m_5661_(Component.m_237115_("trnightmare.skill.xaligha.tenor_cast"), true);
    }

    private void castTruePact(ManasSkillInstance instance, LivingEntity entity, Player player) {
        // Entities that already hold LUNATIC are skipped, and each new target gets its own chat
        // line.
        List<LivingEntity> targets = player.f_19853_.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(15.0),
                e -> e != player && e.m_6084_() && !SkillUtils.hasSkill(e, UniqueSkills.LUNATIC.get()));

        for (LivingEntity target : targets) {
            grantTruePact(target);
            player.m_5661_(Component.m_237110_("trnightmare.skill.xaligha.true_pact", target.m_7755_()), true);
        }
        player.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Grants LUNATIC and CULTIST; CULTIST is what onGrandCultSubstitution looks for when picking a
     * sacrifice.
     */
    public void grantTruePact(LivingEntity target) {
        SkillAPI.getSkillsFrom(target).learnSkill(UniqueSkills.LUNATIC.get());
        SkillAPI.getSkillsFrom(target).learnSkill(UniqueSkills.CULTIST.get());
    }

    // Drops the target's held items and blinds it.
    private void applyDelirium(LivingEntity target, Player source) {
        // Amplifier 4 is insanity level 5, lasting 1200 ticks.
        target.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 1200, 4));
        if (!target.m_21205_().m_41619_()) {
            // A copy of each non-empty held stack is dropped at the target before the hand is set
            // empty, so the items leave the target rather than vanishing; both hands are cleared
            // even when already empty.
            target.m_19983_(target.m_21205_().m_41777_());
        }
        target.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        if (!target.m_21206_().m_41619_()) {
            target.m_19983_(target.m_21206_().m_41777_());
        }
        target.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 1200, 1));
        target.getPersistentData().m_128379_("xaligha.delirium", true);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Holding does nothing outside mode 5 or off the server, and returns false there.
        if (instance.getMode() != 5) return false;
        Level level = entity.f_19853_;
        if (!(level instanceof ServerLevel serverLevel)) return false;

        CompoundTag tag = instance.getOrCreateTag();
        // range reads as 0 when the tag lacks it, which puts the pull point at the holder's own
        // position.
        double range = tag.m_128459_("range");
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237110_("tensura.skill.range", range).m_130940_(ChatFormatting.DARK_AQUA), true);
        }

        // With no stored target, holding only shows the range message.
        if (tag.m_128441_("target")) {
            Entity targetEntity = serverLevel.m_8791_(tag.m_128342_("target"));
            if (targetEntity instanceof LivingEntity target) {
                // Pull the grasped target towards the point in front of the user.
                Vec3 viewVector = entity.m_20154_().m_82490_(range);
                Vec3 targetPos = entity.m_20182_().m_82549_(viewVector);
                // A squared distance over 36 means the target is more than 6 blocks from the pull
                // point; the hold goes on but nothing is applied this tick.
                if (targetPos.m_82557_(target.m_20182_()) > 36) return true;

                // One mastery point every 60 held ticks, skipping tick 0.
                if (heldTicks % 60 == 0 && heldTicks > 0) {
                    addMasteryPoint(instance, entity);
                }

                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123760_, 1.0D);
                // The direction to the pull point is normalized and scaled to 0.5, so its squared
                // length is 0.25 whenever the target is off the point; the 0.04 test only skips
                // the zero vector.
                Vec3 push = targetPos.m_82546_(target.m_20182_()).m_82541_().m_82490_(0.5);
                if (push.m_82556_() > 0.04) {
                    target.m_20256_(push);
                }
                // These flags make the newly set motion take effect and get sent to clients.
                target.f_19864_ = true;
                target.f_19812_ = true;

                // Tick 0 also passes, so 30 spiritual damage lands on the first held tick and then
                // once every 20 ticks.
                if (heldTicks % 20 == 0) {
                    DamageSourceHelper.directSpiritualHurt(target, entity, 30F);
                }

                // Level-1 insanity for 200 ticks, renewed every 200 ticks so it lasts while the
                // grasp holds.
                if (heldTicks % 200 == 0) {
                    target.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 200, 0));
                }
            }
        }
        // True keeps the hold going even with no stored target or one out of range.
        return true;
    }

    public void castFangsOfRuin(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        // 8-block reach; with no target, no damage is dealt and no cooldown is set.
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 8.0, false);
        if (target == null) return;

        if (target instanceof Player player) {
            // A player target with this ability flag set is left untouched.
            if (player.m_150110_().f_35934_) return;
        }

        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        float physicalDamage = 5000F;
        float spiritualDamage = 3000F;
        // Used only for the heal: half of 5000 + 3000 gives the caster 4000 spiritual health back.
        float totalDamage = physicalDamage + spiritualDamage;

        target.m_6469_(TensuraDamageSources.holyDamage(entity), physicalDamage);
        DamageSourceHelper.directSpiritualHurt(target, entity, spiritualDamage, 0.0F);
        // Amplifier 5 is insanity level 6, for 200 ticks.
        SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.INSANITY.get(), 200, 5, false, false, false, true);
        TensuraEPCapability.healSpiritualHealth(entity, totalDamage / 2);
        // A 200-tick cooldown, 10 seconds, set only after the hit is dealt.
        instance.setCoolDown(200);

        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123744_, 1.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123797_, 1.0D);
    }
}
