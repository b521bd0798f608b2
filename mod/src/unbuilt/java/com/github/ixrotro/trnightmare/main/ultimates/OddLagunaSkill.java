/*
 * A god-class ultimate skill that players obtain by evolving a mastered LAGUNA_CHILD, and whose
 * active use opens menus listing the registry's intrinsic, common and extra skills for the user or
 * for a looked-at entity. onLearnSkill guards the unlock: it checks god-class ownership, the
 * mastery requirement and essence stat counts, and it records the new owner in
 * GodClassSkillHandler. A key press flows from onPressed through the mode switch into one of the
 * two menu openers. Those openers write a world-time cooldown into the player's persistent data,
 * and canUse reads it back. While toggled or slotted, the tick and damage hooks apply effects and
 * randomly cancel incoming attacks and projectiles.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareSkillsConfig;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.handler.GodClassSkillHandler;
import com.github.ixrotro.trnightmare.menu.LagunaGiveMenu;
import com.github.ixrotro.trnightmare.menu.LagunaSelfMenu;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.manascore.skill.SkillRegistry;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.NotNull;

public class OddLagunaSkill extends Skill {
    private static final int COOLDOWN_TICKS = 1200;   // 60 seconds
    private static final int BLESS_DURATION_TICKS = 3600; // 3 minutes, i.e. 180 seconds
    /**
     * Set to the learning player's UUID after a successful evolution; it is not read anywhere in
     * this class.
     */
    private UUID skillOwner;
    /**
     * Guards the learn-failed message in onLearnSkill. This class never resets it, so the message
     * appears at most once per instance of this skill.
     */
    private boolean messageSent = false;
    /**
     * Nineteen animation frames. getSkillIcon cycles through them, wrapping from the last back to
     * the first.
     */
    private static final ResourceLocation[] ICON_FRAMES = new ResourceLocation[]{
        new ResourceLocation("trnightmare", "textures/skills/odd1.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd2.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd3.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd4.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd5.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd6.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd7.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd8.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd9.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd10.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd11.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd12.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd13.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd14.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd15.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd16.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd17.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd18.png"),
        new ResourceLocation("trnightmare", "textures/skills/odd19.png"),
    };
    private static final int FPS = 7;
    /**
     * Integer division: 1000 / 7 gives 142 ms per frame, so the full 19-frame loop takes about 2.7
     * seconds.
     */
    private static final long FRAME_DURATION_MS = 1000L / FPS;  
    /**
     * Frame timer state shared by every caller of getSkillIcon, because the skill object holds it
     * rather than any one instance.
     */
    private long lastTime = 0;
    private int currentFrame = 0;

    public OddLagunaSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Advances at most one frame per call, and only once 142 ms have passed since the last
     * advance. A long gap between calls therefore steps one frame rather than catching up. For
     * example, from frame 18 the next advance gives (18 + 1) % 19 = 0.
     */
    @Override
    public ResourceLocation getSkillIcon() {
        long now = System.currentTimeMillis();
        if (now - lastTime >= FRAME_DURATION_MS) {
            currentFrame = (currentFrame + 1) % ICON_FRAMES.length;
            lastTime = now;
        }
        return ICON_FRAMES[currentFrame];

    }

    /**
     * The same 3,000,000 figure is refunded as base magicule in onLearnSkill when the god-class
     * check rejects the learner.
     */
    @Override
    public double getObtainingEpCost() {
        return (double) 3000000.0F;
    }

    public double learningCost() {
        return (double) 12500.0F;
    }

    /**
     * The newEP argument is ignored. The result depends only on the GOD_SKILLS game rule being on
     * and on the entity holding a mastered LAGUNA_CHILD; if that skill is absent, the Optional
     * falls back to false.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.GOD_SKILLS)) {
            return false;
        } else {
            SkillStorage storage = SkillAPI.getSkillsFrom((LivingEntity) entity);
            ManasSkill lagunaChild = (ManasSkill) SkillAPI.getSkillRegistry().getValue(UltimateSkills.LAGUNA_CHILD.getId());
            return (Boolean) storage.getSkill(lagunaChild).map((inst) -> inst.isMastered(entity)).orElse(false);
        }
    }

    /**
     * Removes every learned skill that matches the predicate. Matches are first collected into a
     * list, so forgetSkill never runs while the storage's learned-skill stream is still open.
     */
    public static void clearDivineProtections(SkillStorage storage, Predicate<ManasSkill> predicate) {
        List<ManasSkillInstance> toRemove = storage.getLearnedSkills().stream().filter((i) -> {
            return predicate.test(i.getSkill());
        }).toList();
        toRemove.forEach((i) -> {
            storage.forgetSkill(i.getSkill());
        });
    }

    /**
     * Returns true when the skill's id equals the id of any registered Skill of type INTRINSIC,
     * COMMON or EXTRA. A null skill or null id gives false. Each call scans the whole skill
     * registry.
     */
    public static boolean isDivineProtection(ManasSkill skill) {
        if (skill == null) {
            return false;
        } else {
            ResourceLocation id = SkillUtils.getSkillId(skill);
            if (id == null) {
                return false;
            } else {
                return ((IForgeRegistry) SkillRegistry.REGISTRY.get()).getValues().stream().filter((s) -> {
                    return s instanceof Skill;
                }).map((s) -> {
                    return (Skill) s;
                }).filter((s) -> {
                    Skill.SkillType type = s.getType();
                    return type == SkillType.INTRINSIC || type == SkillType.COMMON || type == SkillType.EXTRA;
                }).map(SkillUtils::getSkillId).anyMatch(id::equals);
            }
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // The condition sets majin to true unless the entity is chaos and not already majin. When
        // majin is already true, the write leaves it unchanged.
        TensuraEPCapability.getFrom(entity).ifPresent((cap) -> {
            if (!cap.isChaos() || cap.isMajin()) {
                cap.setMajin(true);
            }
        });
        TensuraEPCapability.sync(entity);
        // Negative mastery, temporary grants and non-player entities skip all god-class handling
        // below. They get only the majin update above.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player) {
            Player player = (Player) entity;

            ResourceLocation skillId = instance.getSkillId();
            Level level = entity.m_9236_();
            // A god-class skill already registered to another UUID blocks this learn. Cancelling
            // the unlock event stops the grant.
            if (TRNHelper.GodClassUtils.isTakenByOther(skillId, player.m_20148_(), (ServerLevel) level)) {
                event.setCanceled(true);
                player.m_5661_(Component.m_237115_("trnightmare.skill.godclass.limit_reached").m_130940_(ChatFormatting.RED), false);
                return;
            }

            SkillStorage storage = SkillAPI.getSkillsFrom((LivingEntity) player);
            Skill lagunaChildSkill = (Skill) UltimateSkills.LAGUNA_CHILD.get();
            // When the god-class rule rejects the player, the LAGUNA_CHILD prerequisite is removed
            // and the 3,000,000 base magicule is refunded, then synced. After that EP is
            // recomputed so the client sees the new total.
            if (!TRNHelper.GodClassUtils.canLearnGodClassSkill((LivingEntity) player, instance.getSkillId())) {
                storage.getSkill(lagunaChildSkill).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                    cap.setBaseMagicule(cap.getBaseMagicule() +(double) 3000000.0F, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                event.setCanceled(true);
                if (!this.messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    this.messageSent = true;
                }

            } else if (SkillUtils.isSkillMastered(player, (ManasSkill) lagunaChildSkill)) {
                int holyCost = (Integer) NightmareUltimateConfig.INSTANCE.OddLagunaHolyCost.get();
                int elementalCost = (Integer) NightmareUltimateConfig.INSTANCE.OddLagunaElementalCost.get();
                Item holyItem = (Item) NightmareMobDrops.HOLY_ESSENCE.get();
                Item elementalItem = (Item) TensuraMobDropItems.ELEMENTAL_ESSENCE.get();
                int holyEssence = 0;
                int elementalEssence = 0;
                // Essence counts come from the player's stat counter for the two items, not from
                // inventory. Server and client players expose that counter through different
                // accessors, and any other player type keeps both counts at 0.
                if (player instanceof ServerPlayer) {
                    ServerPlayer serverPlayer = (ServerPlayer) player;
                    holyEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(holyItem));
                    elementalEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(elementalItem));
                } else if (player instanceof LocalPlayer) {
                    LocalPlayer localPlayer = (LocalPlayer) player;
                    holyEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(holyItem));
                    elementalEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(elementalItem));
                }

                // Both thresholds must be met. For example, with costs of 10 holy and 5 elemental,
                // counts of 12 and 4 fail, and the unlock is cancelled below without ever trying
                // ultimateEvolution.
                boolean hasAllEssence = holyEssence >= holyCost && elementalEssence >= elementalCost;
                boolean evolvedSuccessfully = false;
                if (hasAllEssence) {
                    List<TensuraSkill> requiredSkills = List.of(lagunaChildSkill);
                    if (TRNHelper.ultimateEvolution((LivingEntity) player, requiredSkills)) {
                        evolvedSuccessfully = true;
                        player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);
                        if (player instanceof ServerPlayer) {
                            ServerPlayer serverPlayer = (ServerPlayer) player;
                            // The stat is decreased by the configured cost, so the same essence
                            // cannot pay for a second evolution. This happens only on the server
                            // side.
                            serverPlayer.m_6278_(Stats.f_12982_.m_12902_(holyItem), -holyCost);
                            serverPlayer.m_6278_(Stats.f_12982_.m_12902_(elementalItem), -elementalCost);
                        }
                    } else {
                        player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
                    }
                }

                // Covers both missing essence and a failed ultimateEvolution. In either case the
                // skill is not granted.
                if (!evolvedSuccessfully) {
                    event.setCanceled(true);
                }

                if (evolvedSuccessfully) {
                    Skill currentSkill = (Skill) instance.getSkill();
                    // The prerequisite is consumed: LAGUNA_CHILD is forgotten once it has evolved
                    // into this skill.
                    storage.getSkill(lagunaChildSkill).ifPresent(storage::forgetSkill);
                    player.m_5661_(Component.m_237110_("trnightmare.odd_laguna.obtain", new Object[]{lagunaChildSkill.getName(), currentSkill.getName()}).m_130940_(ChatFormatting.DARK_PURPLE), false);
                    if (player instanceof ServerPlayer) {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        // Registering the skill id under this player's UUID is what isTakenByOther
                        // later checks when anyone else tries to learn it.
                        GodClassSkillHandler.get(serverPlayer.f_19853_).addSkill(instance.getSkillId(), serverPlayer.m_20148_());
                    }

                    this.skillOwner = player.m_20148_();
                    // Both extra ultimates are granted with 3600, the same value as
                    // BLESS_DURATION_TICKS. Each chat line is sent only when learnSkill reports
                    // success.
                    if (SkillUtils.learnSkill((LivingEntity) player, (ManasSkill) UltimateSkills.DEATH_GOD.get(), 3600)) {
                        player.m_213846_(Component.m_237115_("trnightmare.odd_laguna.grant.death_god").m_130940_(ChatFormatting.DARK_RED));
                    }

                    if (SkillUtils.learnSkill((LivingEntity) player, (ManasSkill) UltimateSkills.PHOENIX_NEXT.get(), 3600)) {
                        player.m_213846_(Component.m_237115_("trnightmare.odd_laguna.grant.phoenix_next").m_130940_(ChatFormatting.GOLD));
                    }

                }
            }
        }
    }

    public int modes() {
        return 2;
    }

    /**
     * The skill has two modes numbered 1 and 2, so both directions simply toggle between them.
     * Forward turns 2 into 1 and reverse turns 1 into 2.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        return reverse ? (mode == 1 ? 2 : mode - 1) : (mode == 2 ? 1 : mode + 1);
    }

    /**
     * Any mode other than 1 or 2 yields an empty component instead of throwing.
     */
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.m_237115_("trnightmare.skill.odd_laguna.mode.choose");
                break;
            case 2:
                component = Component.m_237115_("trnightmare.skill.odd_laguna.mode.give");
                break;
            default:
                component = Component.m_237119_();
        }

        return component;
    }

    /**
     * Usable once the world time has reached the tick stored under OddLagunaCooldown, which both
     * menu openers set to the current time plus 1200.
     */
    private boolean canUse(LivingEntity user) {
        return user.f_19853_.m_46467_() >= user.getPersistentData().m_128454_("OddLagunaCooldown");
    }

    /**
     * Only Tensura skill instances are forwarded; any other instance type makes the press do
     * nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (instance instanceof TensuraSkillInstance) {
            TensuraSkillInstance tensuraInstance = (TensuraSkillInstance) instance;
            this.onPressed(tensuraInstance, entity);
        }

    }

    /**
     * Only server players act, because the menu opening and the persistent-data writes must happen
     * server-side. The looked-at entity may be null, and mode 2 checks for that.
     */
    public void onPressed(TensuraSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) user;
            LivingEntity target = TRNHelper.getLookedAtEntity(serverPlayer);
            this.onPressed(instance, serverPlayer, target);
        }
    }

    public void onPressed(ManasSkillInstance instance, ServerPlayer player, @Nullable LivingEntity target) {
        if (!this.canUse(player)) {
            // Ticks are converted to seconds by integer division, so 450 remaining ticks show as
            // 22s. Math.max keeps the display at 0 instead of a negative number.
            long remaining = player.getPersistentData().m_128454_("OddLagunaCooldown") - player.f_19853_.m_46467_();
            player.m_213846_(Component.m_237115_("trnightmare.skill.odd_laguna.cooldown").m_130946_(" §7(" + Math.max(0L, remaining / 20L) + "s)").m_130940_(ChatFormatting.RED));
        } else {
            // Mode 1 targets the player themself and mode 2 targets the looked-at entity. Any
            // other mode does nothing and starts no cooldown.
            switch (instance.getMode()) {
                case 1:
                    this.openLagunaSelfMenu(player, (LivingEntity) player, instance);
                    break;
                case 2:
                    this.openLagunaGiveMenu(player, target, instance);
            }

        }
    }

    private void openLagunaSelfMenu(ServerPlayer player, LivingEntity target, ManasSkillInstance instance) {
        // Banned ids come from config; null results of the mapping are dropped. The offered list
        // then contains every registered INTRINSIC, COMMON or EXTRA skill whose id is not banned.
        Set<ResourceLocation> blacklist = (Set) ((List) NightmareSkillsConfig.INSTANCE.LagunaBannedConfig.get()).stream().map(ResourceLocation::m_135820_).filter(Objects::nonNull).collect(Collectors.toSet());
        List<ResourceLocation> skills = ((IForgeRegistry) SkillRegistry.REGISTRY.get()).getValues().stream().filter((skill) -> {
            return skill instanceof Skill;
        }).map((skill) -> {
            return (Skill) skill;
        }).filter((skill) -> {
            SkillType type = skill.getType();
            boolean allowed;
            switch (type) {
                case INTRINSIC:
                case COMMON:
                case EXTRA:
                    allowed = true;
                    break;
                default:
                    allowed = false;
            }

            return allowed;
        }).map(SkillUtils::getSkillId).filter(Objects::nonNull).filter((id) -> {
            return !blacklist.contains(id);
        }).toList();
        // The extra buffer carries the target UUID followed by the id list. LagunaSelfMenu's
        // buffer constructor must read them in that same order.
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inv, buf) -> {
            return new LagunaSelfMenu(id, inv, buf);
        }, Component.m_237119_()), (buf) -> {
            buf.m_130077_(target.m_20148_());
            buf.m_236828_(skills, (writer, id) -> {
                writer.m_130085_(id);
            });
        });
        player.m_6330_(SoundEvents.f_11889_, SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(player);
        // Two separate cooldowns apply here: a 20-tick skill-instance cooldown, and the 1200-tick
        // persistent one that canUse and the cooldown message read.
        instance.setCoolDown(20);
        player.getPersistentData().m_128356_("OddLagunaCooldown", player.f_19853_.m_46467_() + 1200L);
    }

    private void openLagunaGiveMenu(ServerPlayer player, LivingEntity target, ManasSkillInstance instance) {
        // A null target, or one failing the m_6084_ check, gets the invalid-target message and
        // starts no cooldown or mastery gain.
        if (target != null && target.m_6084_()) {
            Set<ResourceLocation> blacklist = (Set) ((List) NightmareSkillsConfig.INSTANCE.LagunaBannedConfig.get()).stream().map(ResourceLocation::m_135820_).filter(Objects::nonNull).collect(Collectors.toSet());
            List<ResourceLocation> skills = ((IForgeRegistry) SkillRegistry.REGISTRY.get()).getValues().stream().filter((skill) -> {
                return skill instanceof Skill;
            }).map((skill) -> {
                return (Skill) skill;
            }).filter((skill) -> {
                SkillType type = skill.getType();
                boolean allowed;
                switch (type) {
                    case INTRINSIC:
                    case COMMON:
                    case EXTRA:
                        allowed = true;
                        break;
                    default:
                        allowed = false;
                }

                return allowed;
            }).map(SkillUtils::getSkillId).filter(Objects::nonNull).filter((id) -> {
                return !blacklist.contains(id);
            }).toList();
            NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inv, buf) -> {
                return new LagunaGiveMenu(id, inv, buf);
            }, Component.m_237119_()), (buf) -> {
                // The buffer uses the same layout as the self menu, target UUID then skill ids,
                // read by LagunaGiveMenu.
                buf.m_130077_(target.m_20148_());
                buf.m_236828_(skills, (writer, id) -> {
                    writer.m_130085_(id);
                });
            });
            player.m_6330_(SoundEvents.f_11889_, SoundSource.PLAYERS, 1.0F, 1.0F);
            instance.addMasteryPoint(player);
            instance.setCoolDown(20);
            player.getPersistentData().m_128356_("OddLagunaCooldown", player.f_19853_.m_46467_() + 1200L);
        } else {
            player.m_213846_(Component.m_237113_("§cInvalid target.").m_130940_(ChatFormatting.RED));
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Each effect lasts 240 ticks and is reapplied every tick while its condition holds, so it
        // stays active without gaps and expires soon after the condition ends.
        if (instance.isToggled()) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 240, 7, false, false, false));
        }

        if (isInSlot(entity)) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19595_, 240, 4, false, false, false));
            // Covers allied entities and the user within a box grown by 15 in every direction.
            // Each of them gets ALLY_BOOST sourced from this entity.
            entity.f_19853_.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(15.0), (e) -> {
                return e.m_6084_() && (e.m_7307_(entity) || e == entity);
            }).forEach((ally) -> {
                SkillHelper.checkThenAddEffectSource(ally, entity, (MobEffect) TensuraMobEffects.ALLY_BOOST.get(), 240, 1, false, false, false);
            });
        }

    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        // Attacks that are already cancelled are ignored, so the counter and mastery only advance
        // on dodges this skill actually performs.
        if (instance.isToggled() && !event.isCanceled()) {
            DamageSource source = event.getSource();
            // Only sources where m_19378_ is false and m_7639_ and m_7640_ return the same object
            // can be dodged.
            if (!source.m_19378_() && source.m_7639_() == source.m_7640_()) {
                LivingEntity entity = event.getEntity();
                if (entity.m_217043_().m_188503_(2) == 0) {
                    TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123810_, 1.0);
                    entity.f_19853_.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    event.setCanceled(true);
                    int time = instance.getOrCreateTag().m_128451_("activatedTimes");
                    // The count is tested before it is incremented, so mastery is awarded on
                    // stored counts 0, 6, 12 and so on, which is one point every six dodges.
                    if (time % 6 == 0) {
                        this.addMasteryPoint(instance, entity);
                    }

                    instance.getOrCreateTag().m_128405_("activatedTimes", time + 1);
                    }
            }
        }
    }

        /**
         * Uses the same random roll and effects as onBeingDamaged, but it neither checks whether
         * the event is already cancelled nor counts toward mastery.
         */
        public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
            if (instance.isToggled() && entity.m_217043_().m_188503_(2) == 0) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123810_, 1.0D);
                entity.f_19853_.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.0F);
                event.setCanceled(true);
            }
        }
}
