/*
 * An ultimate skill whose key press and hold behave by active mode: in mode 1 a press does
 * nothing, in mode 3 a press tries to plunder a skill from the targeted entity and holding gives
 * spectator-style noclip flight, and in any other mode a press opens a storage menu and switches
 * analysis. Toggling it on adds thought acceleration and a list of effect immunities, and each
 * toggled tick feeds mastery. State lives in the instance tag: "SpatialStorage" holds storage
 * contents, "activatedTimes" paces mastery gain, and "PreviousGameType" carries the game mode from
 * onHeld to onReleased, so a release only restores a mode that a held call saved.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.minecraft.ServerPlayerMenuCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.network.PacketHandler;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;

import dev.architectury.networking.NetworkManager;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.subclass.IRefining;
import io.github.manasmods.tensura.ability.subclass.IRepeatCrafting;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.RefiningMenu;
import io.github.manasmods.tensura.menu.RepeatCraftingMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.network.s2c.OpenSpatialStorageMenuPayload;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as its own spatial storage, refining and repeat-crafting provider, so the menus opened by
 * openGreatSageGUI pass this skill back as their owner.
 */
public class ManasRaceSkill extends Skill implements ISpatialStorage, IRefining<ManasRaceSkill>, IRepeatCrafting<ManasRaceSkill> {
    /**
     * The same id goes to ThoughtAccelerationSkill.onToggle when turning on and off, so the
     * toggle-off call finds the same entry to remove.
     */
    protected static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "manas_race_thought_acceleration");

    public ManasRaceSkill() {
        super(SkillType.ULTIMATE);
    }

    public double getObtainingEpCost() {
        return 4_750_000;
    }

    public double learningCost() {
        return 10_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returns false only when mastery is negative.
        return instance.getMastery() >= 0;
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance) {
        // True only in active mode 1, the mode in which onPressed ignores the key.
        return SkillInstanceCompat.getActiveMode(null, instance) == 1;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * Wraps within instance.getModes(): with 3 modes, forward goes 0→1→2→0 and sneaking goes
     * 0→2→1→0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean sneaking) {
        if (sneaking) {
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // A fresh list on each call, so callers may change it; it stays empty while the skill is
        // toggled off.
        List<Holder<MobEffect>> list = new ArrayList<>();
        if (!instance.isToggled()) {
            return list;
        } else {
            list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
            list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
            return list;
        }
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Modes 0 to 2 have names, and any other value gives an empty component.
        MutableComponent component = switch (mode) {
            case 0 -> Component.translatable("tensura.skill.mode.manas.analytical_appraisal");
            case 1 -> Component.translatable("tensura.skill.mode.manas.analysis");
            case 2 -> Component.translatable("tensura.skill.mode.manas.specator");
            default -> Component.empty();
        };
        return component;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Active mode 1 makes a press do nothing.
        if (SkillInstanceCompat.getActiveMode(null, instance) != 1) {
            // Every mode except 1 and 3 takes this branch, which opens storage and then handles
            // analysis.
            if (SkillInstanceCompat.getActiveMode(null, instance) != 3) {
                // The menu opens before the player check below; openSpatialStorage makes its own
                // ServerPlayer check and skips the menu if a refining or repeat-crafting menu is
                // already open.
                this.openSpatialStorage(entity, instance);
                if (entity instanceof ServerPlayer serverPlayer) {
                    Player player = serverPlayer;
                    ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
                    // Sneaking cycles which targets analysis covers, and a plain press switches
                    // the analysis attributes on or off.
                    if (player.isShiftKeyDown()) {
                        // Analysis mode 1 goes to 2 and mode 2 goes to 0. Every other value,
                        // including 0 and 3, goes to 1.
                        int analysisMode = data.getAnalysisMode();
                        switch (analysisMode) {
                            case 1 -> {
                                data.setAnalysisMode(2);
                                player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.block").withStyle(ChatFormatting.DARK_AQUA), true);
                            }
                            case 2 -> {
                                data.setAnalysisMode(0);
                                player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.both").withStyle(ChatFormatting.DARK_AQUA), true);
                            }
                            default -> {
                                data.setAnalysisMode(1);
                                player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.entity").withStyle(ChatFormatting.DARK_AQUA), true);
                            }
                        }
                        // The analysis mode is stored in player data, so it is marked dirty to be
                        // saved.
                        data.markDirty();
                        player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.0F);
                    } else {
                        // Mastery raises the granted analysis level from 8 to 18 and the distance
                        // from 20 to 30.
                        int wantLevel = instance.isMastered(entity) ? 18 : 8;
                        int wantDist = instance.isMastered(entity) ? 30 : 20;
                        AttributeInstance levelAttr = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
                        boolean hasAnalysis = levelAttr != null && levelAttr.hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
                        double curLevel = player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);
                        // A second press at the same level turns analysis off. Any other state is
                        // cleared first and then re-added, so modifiers never stack: a player with
                        // level 8 who has since mastered the skill ends with level 18.
                        if (hasAnalysis && (int) curLevel == wantLevel) {
                            AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
                        } else {
                            AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
                            AttributeHelper.addAnalysisAttributes(serverPlayer, wantLevel, wantDist);
                        }

                        // Attribute changes made here are pushed to the client through the
                        // capability sync.
                        TensuraPlayerCapability.sync(player);
                        entity.level().playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.NOTE_BLOCK_HAT, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }
            } else {
                // Looks for a target within 10 blocks, and nothing happens when none is found or
                // it is dead.
                LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 10.0, false);
                if (target != null && target.isAlive()) {
                    // Creative-mode players cannot be plundered
                    if (target instanceof Player player && player.getAbilities().instabuild) {
                        // Returns before the swing, roll and cooldown, so a creative target costs
                        // nothing and shows no failure message.
                        return;
                    }

                    entity.swing(InteractionHand.MAIN_HAND, true);
                    // The cast assumes this branch runs on the server side.
                    ServerLevel level = (ServerLevel) entity.level();
                    int chance = instance.isMastered(entity) ? 50 : 25;
                    boolean failed = true;
                    // nextInt(100) gives 0 to 99 and the test is <=, so 51 of the 100 values pass
                    // when mastered (chance 50) and 26 pass otherwise (chance 25).
                    if (entity.getRandom().nextInt(100) <= chance) {
                        List<ManasSkillInstance> skills = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream().filter((skillInstance) -> {
                            return this.canCopy(skillInstance, entity);
                        }).toList();
                        if (!skills.isEmpty()) {
                            // A mastery point is given whenever a copyable skill exists, even if
                            // the veto or learning below then fails.
                            this.addMasteryPoint(instance, entity);
                            ManasSkill skill = skills.get(entity.getRandom().nextInt(skills.size())).getSkill();
                            // A veto or a failed learnSkill leaves failed set, so the failure
                            // message and 5-tick cooldown follow; success sets a 10-tick cooldown.
                            if (!TensuraEventCompat.isSkillPlunderVetoed(target, entity, false, skill) && LegacySkillHelper.learnSkill(entity, skill, instance.getRemoveTime())) {
                                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                                failed = false;
                                if (entity instanceof Player) {
                                    Player pl = (Player) entity;
                                    pl.displayClientMessage(Component.translatable("tensura.skill.acquire", skill.getName()).withStyle(ChatFormatting.GOLD), false);
                                }

                                level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                            }
                        }
                    }

                    // Covers a failed roll, a target with no copyable skills, a vetoed plunder and
                    // a failed learn.
                    if (failed && entity instanceof Player) {
                        Player pl = (Player) entity;
                        pl.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), false);
                        level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                        SkillInstanceCompat.setCooldownForInstance(instance, 5);
                    }
                }
            }
        }
    }

    /**
     * Temporary skills and anything that is not a Skill are never copied. Unique skills count only
     * when isMastered, called with the plundering entity, is true. Common, extra and intrinsic
     * skills always count, and other types never do.
     */
    private boolean canCopy(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isTemporarySkill()) {
            ManasSkill manasSkill = instance.getSkill();
            if (!(manasSkill instanceof Skill)) {
                return false;
            } else {
                Skill skill = (Skill) manasSkill;
                SkillType type = skill.getType();
                if (type.equals(SkillType.UNIQUE)) {
                    return instance.isMastered(entity);
                } else {
                    return type.equals(SkillType.COMMON) || type.equals(SkillType.EXTRA) || type.equals(SkillType.INTRINSIC);
                }
            }
        } else {
            return false;
        }
    }

    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only in active mode 3 and only for a server player.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 3 && entity instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) entity;
            // The previous mode is saved only when the player is not yet a spectator, so repeated
            // held calls never overwrite it with SPECTATOR.
            if (player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
                instance.getOrCreateTag().putInt("PreviousGameType", player.gameMode.getGameModeForPlayer().getId());
                player.setGameMode(GameType.SPECTATOR);
            }

            // These flags are set again on every held call, so the 5-tick invulnerability keeps
            // being refreshed while the key is held.
            player.noPhysics = true;
            player.invulnerableTime = 5;
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            player.fallDistance = 0.0F;
            player.resetFallDistance();
            BlockPos below = player.blockPosition().below();
            // Downward motion is cancelled over a non-air block, so the player does not sink into
            // the ground.
            if (!player.level().getBlockState(below).isAir() && player.getDeltaMovement().y < 0.0) {
                player.setDeltaMovement(player.getDeltaMovement().x, 0.0, player.getDeltaMovement().z);
            }

            // Inside a non-air block the player drifts up at 0.05 unless sneaking, which lets them
            // sink.
            if (!player.level().getBlockState(player.blockPosition()).isAir() && !player.isShiftKeyDown()) {
                player.setDeltaMovement(player.getDeltaMovement().x, 0.05, player.getDeltaMovement().z);
            }

            // The client is told about noPhysics on every held call, and onReleased sends false.
            PacketHandler.sendToClient(player, new TrNightmarePayloads.SyncNoPhysics(true));
        }

    }

    /**
     * Unlike onHeld, this does not check the mode. Any release by a server player clears flight
     * and noPhysics, and it turns spectator back into the game mode saved when onHeld left it.
     */
    public void onReleased(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) entity;
            player.noPhysics = false;
            player.invulnerableTime = 0;
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            CompoundTag tag = instance.getOrCreateTag();
            // Without a saved mode the game mode is left as it is. A saved mode is restored only
            // if the player is still a spectator, and the key is removed either way so a later
            // release does not reuse it.
            if (tag.contains("PreviousGameType")) {
                if (player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                    player.setGameMode(GameType.byId(tag.getInt("PreviousGameType")));
                }
                tag.remove("PreviousGameType");
            }
            // Pushes the cleared mayfly and flying flags to the client.
            player.onUpdateAbilities();
            PacketHandler.sendToClient(player, new TrNightmarePayloads.SyncNoPhysics(false));
        }

    }

    public void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof ServerPlayer player) {
            if (!(player.containerMenu instanceof RepeatCraftingMenu) && !(player.containerMenu instanceof RefiningMenu)) {
                // Sneaking opens the refining menu (type 2), and a plain press opens repeat
                // crafting (type 1).
                openGreatSageGUI(entity, instance, player.isShiftKeyDown() ? 2 : 1);
            }
        }
    }

    /**
     * Casts the instance's skill to ISpatialStorage and ManasRaceSkill, so the instance must hold
     * this skill. Any open container is closed first. The counter is advanced before it is read,
     * so the payload sent to the client and the server menu carry the same id. The menu is set and
     * initialised after the payload, and the open event is posted last.
     */
    public static void openGreatSageGUI(LivingEntity entity, ManasSkillInstance instance, int type) {
        if (entity instanceof ServerPlayer player) {
            if (player.containerMenu != player.inventoryMenu) {
                player.closeContainer();
            }

            player.playNotifySound(SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 1.0F, 1.0F);
            ManasSkill skill = instance.getSkill();
            ServerPlayerMenuCompat.nextContainerCounter(player);
            // Storage is rebuilt from the instance tag each time a menu opens.
            SpatialStorageContainer container = ((ISpatialStorage) skill).getSpatialStorage(instance, player.registryAccess());
            int containerId = ServerPlayerMenuCompat.getContainerCounter(player);
            // Any type other than 2 falls back to repeat crafting.
            OpenSpatialStorageMenuPayload.StorageType storageType = type == 2 ? OpenSpatialStorageMenuPayload.StorageType.REFINING : OpenSpatialStorageMenuPayload.StorageType.REPEAT_CRAFTING;
            NetworkManager.sendToPlayer(player, new OpenSpatialStorageMenuPayload(storageType, containerId, container.getContainerSize(), container.getMaxStackSize(), 0, player.getId(), LegacySkillHelper.getSkillId(skill)));
            ManasRaceSkill self = (ManasRaceSkill) skill;
            AbstractContainerMenu menu;
            if (type == 2) {
                menu = new RefiningMenu(containerId, player.getInventory(), player, container, self);
            } else {
                menu = new RepeatCraftingMenu(containerId, player.getInventory(), player, container, self);
            }

            player.containerMenu = menu;
            ServerPlayerMenuCompat.initMenu(player, menu);
            NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Makes sure the instance tag exists before the tick handlers and gainMastery read it.
        instance.getOrCreateTag();
        if (instance.isToggled()) {
            this.gainMastery(instance, entity);
        }

        if (entity instanceof Player) {
            Player player = (Player) entity;
            // A tick that repeat crafting or refining reports as done also counts toward mastery,
            // even while the skill is toggled off.
            if (onRepeatCraftingTick(instance, player)) {
                this.gainMastery(instance, entity);
            }

            if (onRefiningTick(instance, player)) {
                this.gainMastery(instance, entity);
            }
        }

    }

    /**
     * Offset of this skill's storage id among spatial storage providers.
     */
    public int getSpatialStorageIdOffset() {
        return 11;
    }

    public boolean isAutoRefiningAllowed() {
        return true;
    }

    public boolean hasAutoCraftingTab() {
        return true;
    }

    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider registries) {
        // A new container is built and filled from the tag on each call, so changes last only if
        // they are written back to "SpatialStorage".
        SpatialStorageContainer container = new SpatialStorageContainer(20, 128);
        // Type 10 reads only compound entries, and a missing key gives an empty list, so the
        // storage starts empty.
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), registries);
        return container;
    }

    /**
     * Awards a point when the counter is a multiple of 12, then increments it; starting at 0, the
     * 1st, 13th and 25th calls score. Toggled ticks and crafting or refining ticks share this one
     * counter.
     */
    private void gainMastery(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        if (time % 12 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);
    }
}
