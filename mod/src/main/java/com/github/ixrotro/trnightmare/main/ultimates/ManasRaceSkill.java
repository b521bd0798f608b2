/*
 * Defines an ultimate skill that, when toggled on, grants thought acceleration, effect immunities
 * and a mastery point every twelve gain checks. Key presses branch on the instance's active mode.
 * Mode 1 does nothing. Mode 3 tries to copy a random eligible skill from the targeted entity. Any
 * other mode opens a refining or repeat-crafting menu backed by the skill's spatial storage and
 * then adjusts analysis settings. Holding in mode 3 turns a server player into a flying spectator
 * with no collision, recording their former game mode in a static map so that releasing can
 * restore it.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.minecraft.ServerPlayerMenuCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;
import com.github.ixrotro.trnightmare.util.PacketHandler;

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
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

public class ManasRaceSkill extends Skill implements ISpatialStorage, IRefining<ManasRaceSkill>, IRepeatCrafting<ManasRaceSkill> {
    /**
     * The same location is passed when toggling on and toggling off, so both calls refer to the
     * same acceleration entry.
     */
    protected static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare","manas_race_thought_acceleration");
    /**
     * Static, so shared by every instance of this skill. It is keyed by player UUID, written by
     * onHeld and emptied per player by onReleased; an entry stays until onReleased runs for that
     * player.
     */
    private static final Map<UUID, GameType> PREVIOUS_GAME_MODES = new HashMap<>();
    public ManasRaceSkill() {
        super(SkillType.ULTIMATE);
    }

    public double getObtainingEpCost() {
        return 4750000.0;
    }

    public double learningCost() {
        return 10000.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
    /**
     * Passes a null entity to the mode lookup and is true only when the active mode is 1.
     */
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance) {
        return SkillInstanceCompat.getActiveMode(null, instance) == 1;
    }
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * Wraps in both directions using instance.getModes(). With 3 modes, going forward from 2 gives
     * 0, and going in reverse from 0 gives 2.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        // When the skill is not toggled, a fresh empty list is returned, so no immunity applies.
        if(!instance.isToggled()) return list;
        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        return list;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Only modes 0 to 2 have names; any other value gets an empty component.
        MutableComponent component = switch (mode) {
            case 0 -> Component.translatable("tensura.skill.mode.manas.analytical_appraisal");
            case 1 -> Component.translatable("tensura.skill.mode.manas.analysis");
            case 2 -> Component.translatable("tensura.skill.mode.manas.specator");
            default -> Component.empty();
        };
        return component;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The mode is read twice from the instance, so the branch depends on its current value
        // rather than on the mode argument.
        if(SkillInstanceCompat.getActiveMode(null, instance) == 1) return;

        if(SkillInstanceCompat.getActiveMode(null, instance) == 3) {
            // Looks for a living target within 10 blocks. If none is alive, the method ends at the
            // return below without any message or cooldown.
            LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 10, false);
            if (target != null && target.isAlive()) {
                // Players with instant-build abilities cannot be copied from, and the user does
                // not even swing.
                if (target instanceof Player pl && pl.getAbilities().instabuild) return;
                entity.swing(InteractionHand.MAIN_HAND, true);

                ServerLevel level = (ServerLevel) entity.level();
                // nextInt(100) yields 0 to 99 and the test is <=, so 25 succeeds on 26 of 100
                // values (26%) and 50 on 51 of 100 (51%).
                int chance = instance.isMastered(entity) ? 50 : 25;
                boolean isFail = true;
                if (entity.getRandom().nextInt(100) <= chance) {
                    // Only the target's learned skills that pass canCopy are candidates, and the
                    // check is made with the user entity.
                    List<ManasSkillInstance> allowedSkills = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream().filter((skillInstance) -> {
                        return this.canCopy(skillInstance, entity);
                    }).toList();
                    if (!allowedSkills.isEmpty()) {

                        // The mastery point is granted as soon as a candidate exists, before the
                        // veto and learn steps, so a press that later fails still counts towards
                        // mastery.
                        addMasteryPoint(instance, entity);
                        // Each candidate is equally likely to be picked.
                        ManasSkill skill = allowedSkills.get(entity.getRandom().nextInt(allowedSkills.size())).getSkill();
                        // A vetoed plunder leaves isFail true and falls through to the failure
                        // branch.
                        if (!TensuraEventCompat.isSkillPlunderVetoed(target, entity, false, skill)) {
                            // The copied skill is learned with this instance's remove time. A 10
                            // cooldown applies only when learning succeeds.
                            if (LegacySkillHelper.learnSkill(entity, skill, instance.getRemoveTime())) {
                                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                                isFail = false;
                                if (entity instanceof Player pl) {
                                    pl.displayClientMessage(Component.translatable("tensura.skill.acquire", skill.getName()).withStyle(ChatFormatting.GOLD), false);
                                }
                                level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                            }

                        }
                    }
                }
                // Covers a missed roll, no candidates, a veto and a refused learn. The message,
                // sound and 5 cooldown apply only to players, so non-players get no cooldown here.
                if (isFail) {
                    if (entity instanceof Player pl) {
                        pl.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), false);
                        level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                        SkillInstanceCompat.setCooldownForInstance(instance, 5);
                    }
                }

            }
            // Mode 3 always ends here, so it never opens storage or touches analysis.
            return;
        }
        // The storage menu opens before the analysis step, and both read the sneak key. A sneaking
        // press therefore opens refining and also cycles the analysis mode.
        openSpatialStorage(entity, instance);

        if (entity instanceof ServerPlayer pl) {
            Player player = (Player)pl;
            var data = TensuraStorages.getPlayerDataFrom(player);
            // Sneaking cycles the analysis mode: 1 becomes 2, 2 becomes 0, and any other value
            // becomes 1.
            if (player.isShiftKeyDown()) {
                switch(data.getAnalysisMode()) {
                    case 1:
                        data.setAnalysisMode(2);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.block").withStyle(ChatFormatting.DARK_AQUA), true);
                    break;
                    case 2:
                        data.setAnalysisMode(0);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.both").withStyle(ChatFormatting.DARK_AQUA), true);
                    break;
                    default:
                        data.setAnalysisMode(1);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.entity").withStyle(ChatFormatting.DARK_AQUA), true);
                    break;
                }
                // Marked dirty after any of the three branches so the changed mode is saved.
                data.markDirty();
                player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.0F);
            } else {
                // Mastery raises the analysis level from 8 to 18 and the range from 20 to 30.
                int analyzeLevel = instance.isMastered(entity) ? 18 : 8;
                int boostRange = instance.isMastered(entity) ? 30 : 20;
                AttributeInstance attributeInstance = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
                boolean enabled = attributeInstance != null && attributeInstance.hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
                double currentValue = player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);
                // Acts as a toggle. If the modifier is present and the level, truncated to int,
                // equals the target, it is removed. Otherwise old attributes are cleared and
                // re-added, so a user who mastered the skill while at level 8 is upgraded to 18
                // instead of being switched off.
                if (enabled && (int)currentValue == analyzeLevel) {
                    AttributeHelper.removeAnalysisAttributes(pl, true, true, false);
                } else {
                    AttributeHelper.removeAnalysisAttributes(pl, true, true, false);
                    AttributeHelper.addAnalysisAttributes(pl, analyzeLevel, boostRange);
                }

                // Syncs the capability after either branch so the client sees the new attributes.
                TensuraPlayerCapability.sync(player);
                entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.NOTE_BLOCK_HAT, SoundSource.PLAYERS, 1.0F, 1.0F);
            }

        }
    }
    /**
     * Temporary skills and entries that are not Skill are never copyable. Common, extra and
     * intrinsic skills always are. Unique skills are copyable only when the target has mastered
     * them. All other types are refused.
     */
    private boolean canCopy(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isTemporarySkill()) {
            ManasSkill manasSkill = instance.getSkill();
            if (!(manasSkill instanceof Skill)) {
                return false;
            } else {
                Skill skill = (Skill)manasSkill;
                Skill.SkillType type = skill.getType();
                if (type.equals(Skill.SkillType.UNIQUE)) {
                    return instance.isMastered(entity);
                } else {
                    return type.equals(Skill.SkillType.COMMON) || type.equals(Skill.SkillType.EXTRA) || type.equals(Skill.SkillType.INTRINSIC);
                }
            }
        } else {
            return false;
        }
    }
    /**
     * Takes no override and has a two-argument form. It acts only in active mode 3 for server
     * players and re-applies its state on each call.
     */
    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.getActiveMode(null, instance) == 3 && entity instanceof ServerPlayer pl) {
            // The current mode is saved only when it is not spectator already, so later calls
            // cannot overwrite the saved mode with spectator.
            if(pl.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
                PREVIOUS_GAME_MODES.put(pl.getUUID(), pl.gameMode.getGameModeForPlayer());
                pl.setGameMode(GameType.SPECTATOR);
            }
            pl.noPhysics = true;
            // Gives 5 ticks of invulnerability that each call renews; onReleased sets it back to
            // 0.
            pl.invulnerableTime = 5;
            pl.getAbilities().mayfly = true;
            pl.getAbilities().flying = true;
            pl.onUpdateAbilities();
            pl.fallDistance = 0F;
            pl.resetFallDistance();
            BlockPos below = pl.blockPosition().below();

            // Stops downward motion when the block below is not air, so the player does not sink
            // through solid ground.
            if (!pl.level().getBlockState(below).isAir() && (pl.getDeltaMovement().y < 0)) {
                pl.setDeltaMovement(pl.getDeltaMovement().x, 0, pl.getDeltaMovement().z);
            }
            // Inside a non-air block a small upward push of 0.05 is applied unless the player is
            // sneaking, which lets sneaking players sink.
            if(!pl.level().getBlockState(pl.blockPosition()).isAir() && !pl.isShiftKeyDown()) {
                pl.setDeltaMovement(pl.getDeltaMovement().x, 0.05, pl.getDeltaMovement().z);
            }
            // The client is told on every call so that its collision state matches the server.
            PacketHandler.sendToClient(pl, new TrNightmarePayloads.SyncNoPhysics(true));
        }
    }

    /**
     * Runs in any mode. Restores the game mode the player had before holding switched them to
     * spectator, and the abilities of the resulting game mode.
     */
    public void onReleased(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer pl) {
            GameType previous = PREVIOUS_GAME_MODES.remove(pl.getUUID());
            if(previous != null) {
                pl.setGameMode(previous);
            }
            pl.noPhysics = false;
            pl.invulnerableTime = 0;
            // Rebuilds abilities from whichever game mode is current after the restore, which
            // replaces the flying flags set by onHeld.
            pl.gameMode.getGameModeForPlayer().updatePlayerAbilities(pl.getAbilities());
            pl.onUpdateAbilities();
            PacketHandler.sendToClient(pl, new TrNightmarePayloads.SyncNoPhysics(false));
        }
    }
    /**
     * Does nothing when a repeat-crafting or refining menu is already open. Sneaking selects type
     * 2 (refining); otherwise type 1 (repeat crafting) is used.
     */
    public void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof ServerPlayer pl) {
            if (pl.containerMenu instanceof RepeatCraftingMenu || pl.containerMenu instanceof RefiningMenu) return;
            openGreatSageGUI(entity, instance, ((Player) pl).isShiftKeyDown() ? 2 : 1);
        }
    }
    /**
     * Requires the instance's skill to be a ManasRaceSkill, since it is cast both to
     * ISpatialStorage and to this class. Steps run in order: close any open container, advance the
     * container counter, read the new id, send the open payload, then install, initialise and
     * announce the server menu under that same id.
     */
    public static void openGreatSageGUI(LivingEntity entity, ManasSkillInstance instance, int type) {
        if (entity instanceof ServerPlayer pl) {

            if (pl.containerMenu != pl.inventoryMenu) {
                pl.closeContainer();
            }

            pl.playNotifySound(SoundEvents.ENDER_CHEST_OPEN, SoundSource.PLAYERS, 1.0F, 1.0F);
            ManasSkill skill = instance.getSkill();
            // The counter is advanced before it is read, so the menu gets a fresh id rather than
            // the previous one.
            ServerPlayerMenuCompat.nextContainerCounter(pl);
            SpatialStorageContainer container = ((ISpatialStorage)skill).getSpatialStorage(instance, pl.registryAccess());
            int id = ServerPlayerMenuCompat.getContainerCounter(pl);
            // Any type other than 2 falls back to repeat crafting.
            OpenSpatialStorageMenuPayload.StorageType storageType = type == 2 ? OpenSpatialStorageMenuPayload.StorageType.REFINING : OpenSpatialStorageMenuPayload.StorageType.REPEAT_CRAFTING;
            NetworkManager.sendToPlayer(pl, new OpenSpatialStorageMenuPayload(storageType, id, container.getContainerSize(), container.getMaxStackSize(), 0, pl.getId(), LegacySkillHelper.getSkillId(skill)));
            AbstractContainerMenu menu = type == 2 ? new RefiningMenu(id, pl.getInventory(), (Player)pl, container, (ManasRaceSkill)skill) : new RepeatCraftingMenu(id, pl.getInventory(),(Player) pl, container, (ManasRaceSkill)skill);
            pl.containerMenu = menu;
            ServerPlayerMenuCompat.initMenu(pl, menu);
            NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(pl, menu));
        }

    }
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Creates the tag up front so that the tick helpers below have one to use.
        instance.getOrCreateTag();
        // Up to three mastery checks can run per tick (toggled, repeat crafting, refining), and
        // each advances the same counter.
        if (instance.isToggled())            gainMastery(instance, entity);

        if(entity instanceof Player pl) {
            if (onRepeatCraftingTick(instance, pl))                 gainMastery(instance, entity);

            if (onRefiningTick(instance, pl))                 gainMastery(instance, entity);
        }
    }

    public int getSpatialStorageIdOffset() {
        return 11;
    }

    public boolean isAutoRefiningAllowed() {
        return true;
    }

    public boolean hasAutoCraftingTab() {
        return true;
    }

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider registryAccess) {
        // 20 slots with a 128 stack limit are filled from the "SpatialStorage" list of compound
        // tags (NBT type 10). A missing list yields an empty container.
        SpatialStorageContainer container = new SpatialStorageContainer(10 * 2, 128);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), registryAccess);
        return container;
    }

    /**
     * A point is granted when the counter is 0, 12, 24, and so on, before it is incremented. A
     * counter of 11 stores 12 and gives no point; the next call then gives one.
     */
    private void gainMastery(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        if (time % 12 == 0) {
            addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);
    }
}
