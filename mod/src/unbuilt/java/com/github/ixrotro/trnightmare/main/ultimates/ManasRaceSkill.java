/*
 * Implements a three-mode ultimate skill. While toggled it grants immunity to a fixed set of
 * effects and counts ticks toward mastery, and its press, hold and release actions depend on the
 * current mode. In mode 2 a press opens a Great Sage crafting or refining menu over a spatial
 * storage rebuilt from the instance tag, then adjusts the player's analysis settings. In mode 3 a
 * press tries to copy a random eligible skill from the target, and holding switches a server
 * player to spectator until release. The instance tag holds the shared state: the saved game type,
 * the storage list, the Repeating and Brewing flags and the mastery counter.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.util.PacketHandler;
import com.github.ixrotro.trnightmare.util.SyncNoPhysicsPacket;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.ISpatialStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.skill.ITensuraSkillCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.event.SkillPlunderEvent;
import com.github.manasmods.tensura.menu.GreatSageCraftingMenu;
import com.github.manasmods.tensura.menu.GreatSageRefiningMenu;
import com.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.ClientboundSpatialStorageOpenPacket;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class ManasRaceSkill extends Skill implements ISpatialStorage {
    /**
     * The same id is passed to both onToggleOn and onToggleOff, so the two thought-acceleration
     * calls refer to one entry.
     */
    protected static final UUID ACCELERATION = UUID.fromString("753d7401-7c9c-49de-ad16-6b2b6e1e9342");
    public ManasRaceSkill() {
        super(SkillType.ULTIMATE);
    }

    public double getObtainingEpCost() {
        return 4750000.0D;
    }

    public double learningCost() {
        return 10000.0D;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Only mode 1 may be activated under the race limit; modes 2 and 3 are refused there.
     */
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance) {
        return instance.getMode() == 1;
    }

    public int modes() {
        return 3;
    }

    /**
     * Cycles within 1 to 3 and wraps at both ends: without shift 1→2→3→1, with shift 1→3→2→1.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean holdingShift) {
        int prevMode = instance.getMode();
        return holdingShift ? (prevMode == 1 ? 3 : prevMode - 1) : (prevMode == 3 ? 1 : prevMode + 1);
    }

    /**
     * A new list is built on each call. It stays empty while the skill is off; when toggled it
     * holds the abnormal-condition set plus the eight effects added below, and callers may modify
     * it.
     */
    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) {
            return list;
        } else {
            list.addAll(AbnormalConditionNullification.getAbnormalEffects());
            list.add(TensuraMobEffects.CHILL.get());
            list.add(TensuraMobEffects.BLACK_BURN.get());
            list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
            list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
            list.add(TensuraMobEffects.TRUE_BLINDNESS.get());
            list.add(TensuraMobEffects.ANTI_SKILL.get());
            list.add(MysticismMobEffects.TIMESTOP_CORE.get());
            list.add(MysticismMobEffects.TIMESTOP.get());
            return list;
        }
    }

    /**
     * Maps each of the three modes to its own key string; any other value, such as 0, falls to the
     * default branch and gets the component from the no-argument factory.
     */
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 2:
                component = Component.m_237115_("tensura.skill.mode.manas.analysis");
                break;
            case 3:
                component = Component.m_237115_("tensura.skill.mode.manas.specator");
                break;
            default:
                component = mode == 1 ? Component.m_237115_("tensura.skill.mode.manas.analytical_appraisal") : Component.m_237119_();
        }

        return component;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
    }

    /**
     * Mode 1 does nothing on press. Mode 3 takes the copy path below, and every other mode (only 2
     * under normal cycling) opens the Great Sage menu and then updates the analysis settings.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getMode() != 1) {
            if (instance.getMode() == 3) {
                LivingEntity livingEntity = SkillHelper.getTargetingEntity(entity, 10.0, false);
                // No target, a target failing the m_6084_ check, or a player whose f_35937_
                // ability flag is set ends the press with no cooldown, message or mastery.
                if (livingEntity == null || !livingEntity.m_6084_() || livingEntity instanceof Player player && player.m_150110_().f_35937_) {
                    return;
                }

                entity.m_21011_(InteractionHand.MAIN_HAND, true);
                // Presses are expected to run on the server, because the level is cast to
                // ServerLevel here.
                ServerLevel world = (ServerLevel)entity.m_9236_();
                // The random roll is compared against 50 when mastered and 25 otherwise, so
                // mastery doubles the success threshold.
                int probability = instance.isMastered(entity) ? 50 : 25;
                // missed stays true unless a skill is actually learned. That covers a failed roll,
                // no eligible skills, a cancelled event and a failed learn alike.
                boolean missed = true;
                if (entity.m_217043_().m_188503_(100) <= probability) {
                    // Filtering calls canCopy on every skill the target has. That happens on
                    // every successful roll, even if nothing ends up copied.
                    List<ManasSkillInstance> ultimateList = SkillAPI.getSkillsFrom(livingEntity).getLearnedSkills().stream().filter((manasSkillInstance) -> {
                        return this.canCopy(manasSkillInstance, entity);
                    }).toList();
                    if (!ultimateList.isEmpty()) {
                        // The mastery point is granted as soon as one eligible skill exists,
                        // before the event is posted. It is kept even if the plunder is then
                        // cancelled or learning fails.
                        addMasteryPoint(instance, entity);
                        ManasSkill skill = ((ManasSkillInstance)ultimateList.get(entity.m_217043_().m_188503_(ultimateList.size()))).getSkill();
                        // Listeners may cancel the event. The skill that is learned and announced
                        // is the one the event holds after posting, not the local pick.
                        SkillPlunderEvent event = new SkillPlunderEvent(livingEntity, entity, false, skill);
                        if (!MinecraftForge.EVENT_BUS.post(event) && SkillUtils.learnSkill(entity, event.getSkill(), instance.getRemoveTime())) {
                            // Success sets a cooldown of 10. A miss below sets 5, but only for
                            // players, so a non-player miss leaves no cooldown.
                            instance.setCoolDown(10);
                            missed = false;
                            if (entity instanceof Player pl) {
                                pl.m_5661_(Component.m_237110_("tensura.skill.acquire", new Object[]{event.getSkill().getName()}).m_130940_(ChatFormatting.GOLD), false);
                            }

                            world.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        }
                    }
                }

                if (missed) {
                    if (entity instanceof Player pl2) {
                        pl2.m_5661_(Component.m_237115_("tensura.ability.activation_failed").m_130940_(ChatFormatting.RED), false);
                        world.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        instance.setCoolDown(5);
                    }
                }
            } else {
                // Sneaking matters twice here: openSpatialStorage picks the refining menu, and the
                // capability block below cycles the analysis mode instead of toggling the level.
                this.openSpatialStorage(entity, instance);
                if (entity instanceof Player player) {
                    TensuraSkillCapability.getFrom(player).ifPresent((cap) -> {
                        if (player.m_6144_()) {
                            // Sneaking cycles the analysis mode: 1→2, 2→0, 4→0, and any other value →1.
                            switch (cap.getAnalysisMode()) {
                                case 1:
                                    cap.setAnalysisMode(2);
                                    player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.block").m_130940_(ChatFormatting.DARK_AQUA), true);
                                    break;
                                case 2:
                                case 4:
                                    cap.setAnalysisMode(0);
                                    player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.both").m_130940_(ChatFormatting.DARK_AQUA), true);
                                    break;
                                default:
                                    cap.setAnalysisMode(1);
                                    player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.entity").m_130940_(ChatFormatting.DARK_AQUA), true);
                            }

                            player.m_5496_(SoundEvents.f_12215_, 1.0F, 1.0F);
                            TensuraSkillCapability.sync(player);
                        } else {
                            // Without sneaking, the press toggles the analysis level between 0 and
                            // 18 when mastered or 8 otherwise. The distance (30 or 20) is written
                            // only when switching on. Example: unmastered at level 0 goes to 8
                            // with distance 20, and a second press returns it to 0. A player who
                            // became mastered while at 8 goes to 18 instead, since 8 differs from
                            // 18.
                            int level = instance.isMastered(entity) ? 18 : 8;
                            if (cap.getAnalysisLevel() != level) {
                                cap.setAnalysisLevel(level);
                                cap.setAnalysisDistance(instance.isMastered(entity) ? 30 : 20);
                                entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12215_, SoundSource.PLAYERS, 1.0F, 1.0F);
                            } else {
                                cap.setAnalysisLevel(0);
                                entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12215_, SoundSource.PLAYERS, 1.0F, 1.0F);
                            }

                            TensuraSkillCapability.sync(player);
                        }

                    });
                }
            }

        }
    }

    /**
     * Temporary skills and non-Skill entries are refused. Unique skills depend on the mastery
     * check below, common, extra and intrinsic skills are allowed, and any other type, ultimate
     * included, is refused.
     */
    private boolean canCopy(ManasSkillInstance instance, LivingEntity plunderer) {
        if (instance.isTemporarySkill()) {
            return false;
        } else {
            ManasSkill manasSkill = instance.getSkill();
            if (!(manasSkill instanceof Skill)) {
                return false;
            } else {
                Skill skill = (Skill)manasSkill;
                SkillType type = skill.getType();
                if (type.equals(SkillType.UNIQUE)) {
                    // This works on a copy of the target's instance. The copy's mastery is zeroed
                    // before the check against the plunderer.
                    ManasSkillInstance copy = instance.copy();
                    copy.setMastery(0);
                    return copy.isMastered(plunderer);
                } else {
                    return type.equals(SkillType.COMMON) || type.equals(SkillType.EXTRA) || type.equals(SkillType.INTRINSIC);
                }
            }
        }
    }

    /**
     * Acts only in mode 3 on a server player. The flags are reapplied on every call while the key
     * is held, and onReleased clears them.
     */
    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getMode() == 3 && entity instanceof ServerPlayer player) {
            // The game type is saved only when the player is not already spectator. Without this
            // guard, later hold calls would overwrite the saved value with SPECTATOR.
            if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
                instance.getOrCreateTag().m_128405_("PreviousGameType", player.f_8941_.m_9290_().ordinal());
                player.m_143403_(GameType.SPECTATOR);
            }

            player.f_19794_ = true;
            player.f_19802_ = 5;
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
            player.f_19789_ = 0.0F;
            player.m_183634_();
            // When the block below fails the m_60795_ check and the player is moving downward, the
            // middle velocity component is set to 0 and the other two are kept.
            BlockPos below = player.m_20183_().m_7495_();
            if (!player.m_9236_().m_8055_(below).m_60795_() && player.m_20184_().f_82480_ < 0.0D) {
                player.m_20334_(player.m_20184_().f_82479_, 0.0D, player.m_20184_().f_82481_);
            }

            // When the block at the player's own position fails that check and the player is not
            // sneaking, the middle velocity component is set to 0.05.
            if (!player.m_9236_().m_8055_(player.m_20183_()).m_60795_() && !player.m_6144_()) {
                player.m_20334_(player.m_20184_().f_82479_, 0.05D, player.m_20184_().f_82481_);
            }

            // Sent on every held call with true; onReleased sends false.
            PacketHandler.sendToClient(player, new SyncNoPhysicsPacket(true));
        }

    }

    /**
     * Runs in every mode, so releasing in mode 1 or 2 also clears the hold flags.
     */
    public void onReleased(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            player.f_19794_ = false;
            player.f_19802_ = 0;
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            // Release runs in every mode and restores the game mode saved when mode 3 switched
            // to spectator, if one was saved.
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.m_128441_("PreviousGameType")) {
                if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
                    // The saved value is an ordinal, so GameType.values() maps it back. The
                    // restore happens only while the player is still spectator, and the key is
                    // removed either way so a later release cannot reapply it.
                    player.m_143403_(GameType.values()[tag.m_128451_("PreviousGameType")]);
                }

                tag.m_128473_("PreviousGameType");
            }

            player.m_6885_();
            PacketHandler.sendToClient(player, new SyncNoPhysicsPacket(false));
        }

    }

    /**
     * Does nothing for non-server players or when a Great Sage crafting or refining menu is
     * already open. Otherwise, sneaking chooses type 2 (refining) and anything else chooses type 1
     * (crafting).
     */
    public void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof ServerPlayer player) {
            if (!(player.f_36096_ instanceof GreatSageCraftingMenu) && !(player.f_36096_ instanceof GreatSageRefiningMenu)) {
                openGreatSageGUI(entity, instance, player.m_6144_() ? 2 : 1);
            }
        }

    }

    /**
     * The instance's skill must implement ISpatialStorage, because it is cast without a check.
     */
    public static void openGreatSageGUI(LivingEntity entity, ManasSkillInstance instance, int type) {
        if (entity instanceof ServerPlayer player) {
            // Close existing container if needed
            if (player.f_36096_ != player.f_36095_) {
                player.m_6915_();
            }

            // Use m_9217_() to allocate a new container ID
            player.m_9217_();
            // The id is read right after m_9217_ allocates it and is used for both the client
            // packet and the server menu, so both sides refer to the same container.
            int containerId = player.f_8940_;

            player.m_6330_(SoundEvents.f_11889_, SoundSource.PLAYERS, 1.0F, 1.0F);
            ManasSkill skill = instance.getSkill();
            // The container comes from the skill's own getSpatialStorage; for this class it is
            // rebuilt from the instance tag every time a menu opens.
            SpatialStorageContainer container = ((ISpatialStorage)skill).getSpatialStorage(instance);

            // Send packet to client
            TensuraNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientboundSpatialStorageOpenPacket(player.m_19879_(), containerId,
                    container.m_6643_(), container.m_6893_(), SkillUtils.getSkillId(skill), (byte)type));

            // Create the menu based on type
            AbstractContainerMenu menu;
            // Type 2 builds the refining menu, and any other value, 1 included, builds the
            // crafting menu. Both menus share the container, skill and level access.
            if (type == 2) {
                menu = new GreatSageRefiningMenu(containerId,
                    player.m_150109_(), player, container, skill,
                    ContainerLevelAccess.m_39289_(player.f_19853_, player.m_20183_()));
            } else {
                menu = new GreatSageCraftingMenu(containerId,
                    player.m_150109_(), player, container, skill,
                    ContainerLevelAccess.m_39289_(player.f_19853_, player.m_20183_()));
            }

            // Set the menu and sync to client
            player.f_36096_ = menu;
            player.m_143399_(menu);
            // The event is posted after the menu is assigned, so listeners that read the player's
            // open menu find this one.
            MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        }
    }

    /**
     * A toggled skill counts one activation toward mastery each tick. Then, for players, the
     * Repeating and Brewing tag flags drive automatic crafting and refining, and each success
     * counts again.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (instance.isToggled()) {
            this.gainMastery(instance, livingEntity);
        }

        if (livingEntity instanceof Player player) {
            if (tag.m_128471_("Repeating")) {
                // With a Great Sage crafting menu open, auto-crafting works on that menu's grids
                // and plays a sound on success. Otherwise it runs directly against a storage
                // rebuilt from the tag, with no sound.
                AbstractContainerMenu menu = player.f_36096_;
                if (menu instanceof GreatSageCraftingMenu) {
                    GreatSageCraftingMenu craftingMenu = (GreatSageCraftingMenu)menu;
                    if (GreatSageCraftingMenu.autoCrafting(craftingMenu, player.m_9236_(), player, craftingMenu.craftingContainer, craftingMenu.resultContainer)) {
                        this.gainMastery(instance, livingEntity);
                        player.m_5496_(SoundEvents.f_11871_, 1.0F, 1.0F);
                    }
                } else if (GreatSageCraftingMenu.autoCrafting(player.m_9236_(), player, instance, this.getSpatialStorage(instance))) {
                    this.gainMastery(instance, livingEntity);
                }
            }

            // Brewing acts only while a refining menu is open; unlike crafting, it has no
            // closed-menu path.
            if (tag.m_128471_("Brewing") && player.f_36096_ instanceof GreatSageRefiningMenu refiningMenu) {
                if (GreatSageRefiningMenu.autoRefining(refiningMenu, player.m_9236_(), player, refiningMenu.brewingContainer, refiningMenu.resultContainer)) {
                    this.gainMastery(instance, livingEntity);
                    player.m_5496_(SoundEvents.f_11772_, 1.0F, 1.0F);
                }
            }
        }

    }

    /**
     * Builds a new container on every call and loads it from the SpatialStorage list, read as
     * compound tags (NBT type 10).
     */
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance) {
        SpatialStorageContainer container = new SpatialStorageContainer(20, 128);
        container.m_7797_(instance.getOrCreateTag().m_128437_("SpatialStorage", 10));
        return container;
    }

    /**
     * The counter is checked before it is incremented, so calls made at counts 0, 12, 24 and so on
     * award a point, the very first call included. A toggled skill with no auto-crafting therefore
     * gains a point on its 1st, 13th and 25th tick.
     */
    private void gainMastery(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.m_128451_("activatedTimes");
        if (time % 12 == 0) {
            addMasteryPoint(instance, entity);
        }

        tag.m_128405_("activatedTimes", time + 1);
    }
}
