/*
 * Implements an eight-mode ultimate skill around undead subordinates, alignment inversion and a
 * soul-point economy. Modes are picked by cycling; the alignment, legion, release and command
 * modes act once on key press, while the dominate and three creation modes run on every held tick
 * until a configured hold length is reached. A hold keeps its state in the skill instance's tag
 * (effect entity id, a done flag, a spawn point), and onRelease clears those keys so each hold
 * starts fresh. Every server tick also pulls the owner out of CHAOS alignment and, every 40 ticks
 * while the skill is slotted, boosts nearby undead subordinates. Souls gained by releasing
 * subordinates are what the creation modes spend.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.necro.NecroUndead;
import com.github.ixrotro.trnightmare.entity.necro.NecroUndeadEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.entity.NecronomiconRegistration;
import com.github.ixrotro.trnightmare.util.AlignmentInversionHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public class NecronomiconSkill extends UltimateSkill {
    /**
     * Mode indices used by getModeName, onPressed and onHeld; MODES below must equal their count
     * so that nextMode wraps over exactly these values.
     */
    public static final int MODE_ALIGNMENT = 0, MODE_LEGION = 1, MODE_DOMINATE = 2, MODE_RELEASE = 3,
            MODE_KNIGHT = 4, MODE_LICH = 5, MODE_REAPER = 6, MODE_COMMAND = 7;
    private static final int MODES = 8;
    /**
     * Keys in the instance tag: TAG_COMMAND holds the ordinal of the selected command, TAG_FX the
     * entity id of the current hold's effect, TAG_DONE marks a hold that has already fired, and
     * TAG_POINT stores the creation spawn position.
     */
    private static final String TAG_COMMAND = "NecroCommand", TAG_FX = "NecroFx", TAG_DONE = "NecroHoldDone",
            TAG_POINT = "NecroPoint";
    /**
     * Amount the owner's bounding box is inflated on every side when gathering undead
     * subordinates, so the reach is a box rather than a sphere.
     */
    private static final double ARMY_RANGE = 64.0;
    /** これらのスキルを持つ相手は支配時間が半減し、解放の閾値も変わる。*/
    private static final ResourceLocation[] SPIRIT_GUARDS = {
            ResourceLocation.fromNamespaceAndPath("tensura", "spiritual_attack_resistance"),
            ResourceLocation.fromNamespaceAndPath("tensura", "spiritual_attack_nullification")};

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        // Acquirement mastery is zero.
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Necronomicon;
    }
    /**
     * Both static configs are read once when the class loads; CONFIG reads the same Necronomicon
     * entry that DefaultConfig returns.
     */
    public static final NightmareUltSkillConfig.Necronomicon CONFIG =
            ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Necronomicon;
    public static final NightmareUltSkillConfig.UltMastery UCONFIG =
            ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig;

    @Override
    public int getMaxMastery() {
        return UCONFIG.masteryGenericUlt;
    }

    public NecronomiconSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/ultimate/necronomicon.png");
    }
    @Override public int getModes(ManasSkillInstance instance) { return MODES; }
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions: with 8 modes, reverse from 0 gives 7 and forward from 7 gives
        // 0.
        if (reverse) return mode == 0 ? instance.getModes() - 1 : mode - 1;
        return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Only the command mode label embeds extra text, the name of the currently stored command;
        // an unknown mode yields an empty component.
        MutableComponent component = switch (mode) {
            case MODE_ALIGNMENT -> Component.translatable("trnightmare.skill.necronomicon.mode.alignment");
            case MODE_LEGION -> Component.translatable("trnightmare.skill.necronomicon.mode.legion");
            case MODE_DOMINATE -> Component.translatable("trnightmare.skill.necronomicon.mode.dominate");
            case MODE_RELEASE -> Component.translatable("trnightmare.skill.necronomicon.mode.release");
            case MODE_KNIGHT -> Component.translatable("trnightmare.skill.necronomicon.mode.death_knight");
            case MODE_LICH -> Component.translatable("trnightmare.skill.necronomicon.mode.imitation_lich");
            case MODE_REAPER -> Component.translatable("trnightmare.skill.necronomicon.mode.death_reaper");
            case MODE_COMMAND -> Component.translatable("trnightmare.skill.necronomicon.mode.command",
                    Component.translatable(command(instance).key()));
            default -> Component.empty();
        };
        return component;
    }
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) { return true; }

    /** Necronomiconがトグル中ならtrue。*/
    public static boolean isChantAnnulmentActive(LivingEntity entity) {
        // Reports whether the Necronomicon instance on the entity is toggled, and false when the
        // entity does not have the skill at all.
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.NECRONOMICON.get())
                .map(ManasSkillInstance::isToggled)
                .orElse(false);
    }
    /** 学習時にcreation passiveを付与する。*/
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        BookPassiveHelper.ensureCreationGranted(instance, entity);
    }

    /**
     * Ticking continues as long as mastery is not negative.
     */
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server side only; the creation passive and the CHAOS correction run every tick, while
        // the army boost runs on every 40th tick and only when isInSlot holds.
        if (entity.level().isClientSide()) return;
        BookPassiveHelper.ensureCreationGranted(instance, entity);
        controlledOrder(entity);
        if (entity.tickCount % 40 == 0 && isInSlot(entity)) immortalArmy(instance, entity);
    }

    /** CHAOSになったら元の陣営（なければHOLY）に戻す。*/
    private static void controlledOrder(LivingEntity entity) {
        // Entities without existence data, or not currently CHAOS, are left alone; a missing or
        // CHAOS original alignment becomes HOLY, so this never writes CHAOS back.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null || existence.getAlignment() != Alignment.CHAOS) return;
        Alignment original = existence.getOriginalAlignment();
        existence.setAlignment(original == null || original == Alignment.CHAOS
                ? Alignment.HOLY : original);
        existence.markDirty();
    }

    /** 範囲内のアンデッドの従魔を返す。*/
    private static List<LivingEntity> undeadSubordinates(LivingEntity owner) {
        // Excludes the owner, dead entities, non-undead and anything not subordinate to the owner;
        // no distance check follows the box query, so corners of the cube are included.
        return owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(ARMY_RANGE),
                e -> e != owner && e.isAlive() && RaceUtils.isUndead(e)
                        && SubordinateHelper.isSubordinate(owner, e));
    }

    private void immortalArmy(ManasSkillInstance instance, LivingEntity entity) {
        // Level comes from the mastered or unmastered config value, floored at 1, and becomes
        // amplifier level - 1, so level 1 gives amplifier 0. The 100-tick duration outlasts the
        // 40-tick refresh in onTick, so the boost does not lapse between refreshes.
        int level = Math.max(1, instance.isMastered(entity)
                ? CONFIG.immortalArmyMasteredLevel : CONFIG.immortalArmyLevel);
        for (LivingEntity sub : undeadSubordinates(entity)) {
            sub.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST),
                    100, level - 1, false, false, true), entity);
        }
    }

    private static NecroUndead.Command command(ManasSkillInstance instance) {
        // An absent key reads as 0, so a fresh instance resolves whatever command ordinal 0 maps
        // to.
        return NecroUndead.Command.of(instance.getOrCreateTag().getInt(TAG_COMMAND));
    }

    private static boolean resistsSpirit(LivingEntity entity) {
        // Ids missing from the skill registry are skipped; having either guard skill is enough.
        for (ResourceLocation id : SPIRIT_GUARDS) {
            ManasSkill guard = SkillAPI.getSkillRegistry().get(id);
            if (guard != null && SkillUtils.hasSkill(entity, guard)) return true;
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players act; dominate and the three creation modes do nothing here because
        // they work through onHeld.
        if (!(entity instanceof ServerPlayer player)) return;
        switch (mode) {
            case MODE_ALIGNMENT -> swapAlignment(instance, player);
            case MODE_LEGION -> legionSwap(instance, player);
            case MODE_RELEASE -> releaseDeath(instance, player, mode);
            case MODE_COMMAND -> {
                // Shift-press only changes the stored command; a plain press applies it to the
                // subordinates.
                if (player.isShiftKeyDown()) cycleCommand(instance, player); else commandUndead(instance, player);
            }
            default -> { }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Off the server player path, the hold modes return true so holding continues; on the
        // server, true keeps the hold going and false ends it.
        if (!(entity instanceof ServerPlayer player)) return mode == MODE_DOMINATE || (mode >= MODE_KNIGHT && mode <= MODE_REAPER);
        return switch (mode) {
            case MODE_DOMINATE -> holdDominate(instance, player, heldTicks, mode);
            case MODE_KNIGHT, MODE_LICH, MODE_REAPER -> holdCreate(instance, player, heldTicks, mode);
            default -> false;
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // If the hold did not finish, its lingering effect entity is discarded; a finished hold
        // leaves the effect to run out its own lifetime. All three hold keys are then removed so
        // the next hold begins from a clean state.
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(TAG_FX) && !tag.getBoolean(TAG_DONE)
                && level.getEntity(tag.getInt(TAG_FX)) instanceof VoidFxEntity fx) fx.discard();
        tag.remove(TAG_FX); tag.remove(TAG_DONE); tag.remove(TAG_POINT); instance.markDirty();
    }

    // MODE_ALIGNMENT: the cast swaps your own Holy <-> Demonic branch.
    private void swapAlignment(ManasSkillInstance instance, ServerPlayer player) {
        // The message and mastery point are given only when the inversion reports that it changed
        // something.
        if (AlignmentInversionHelper.invertHolyDemonic(player)) {
            player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.alignment_swapped")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            instance.addMasteryPoint(player);
        }
    }

    // MODE_LEGION: the cast swaps the alignment of all your living mob subordinates.
    private void legionSwap(ManasSkillInstance instance, ServerPlayer player) {
        // Non-Mob and dead subordinates are skipped; the message and mastery point follow even if
        // nothing was inverted.
        for (LivingEntity sub : LegacySkillHelper.getSubordinatesOwnedBy(player)) {
            if (sub instanceof Mob && sub.isAlive()) {
                AlignmentInversionHelper.invertHolyDemonic(sub);
            }
        }
        player.sendSystemMessage(Component.translatable("skill.holy_demonic_inversion.alignment_swapped_all")
                .withStyle(ChatFormatting.DARK_PURPLE));
        instance.addMasteryPoint(player);
    }

    private void cycleCommand(ManasSkillInstance instance, ServerPlayer player) {
        // The next command is stored by ordinal; no undead are affected until a plain press in
        // this mode.
        NecroUndead.Command next = command(instance).next();
        instance.getOrCreateTag().putInt(TAG_COMMAND, next.ordinal());
        instance.markDirty();
        player.displayClientMessage(Component.translatable("trnightmare.skill.necronomicon.command_selected",
                Component.translatable(next.key())).withStyle(ChatFormatting.DARK_GREEN), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5F, 0.6F);
    }

    private void commandUndead(ManasSkillInstance instance, ServerPlayer player) {
        // Applies the stored command to every Mob among the undead subordinates within ARMY_RANGE;
        // the reported count includes only those Mobs.
        NecroUndead.Command next = command(instance);
        int count = 0;
        for (LivingEntity sub : undeadSubordinates(player)) {
            if (sub instanceof Mob mob) { NecroUndead.enlist(mob, next); count++; }
        }
        player.displayClientMessage(Component.translatable("trnightmare.skill.necronomicon.command_set",
                Component.translatable(next.key()), count).withStyle(ChatFormatting.DARK_GREEN), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_SKELETON_AMBIENT, SoundSource.PLAYERS, 0.8F, 0.6F);
    }

    // --- MODE_DOMINATE: 長押しで範囲内の弱いアンデッドを支配する --------------------
    private boolean holdDominate(ManasSkillInstance instance, ServerPlayer player, int heldTicks, int mode) {
        ServerLevel level = player.serverLevel();
        // The hold length is at least 20 ticks. On the first held tick the cooldown is checked and
        // an effect sphere of the dominate radius is spawned, lasting hold + 16 ticks so it is
        // still visible when the hold fires.
        int hold = Math.max(20, CONFIG.dominateHoldTicks);
        CompoundTag tag = instance.getOrCreateTag();
        if (heldTicks == 0) {
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) return false;
            VoidFxEntity fx = VoidFxEntity.spawn(level, 11, player.position(),
                    player.position(), (float) CONFIG.dominateRadius, hold + 16);
            tag.putInt(TAG_FX, fx.getId()); tag.putBoolean(TAG_DONE, false); instance.markDirty();
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.5F, 0.5F);
        }
        // Once the done flag is set, later held ticks stop the hold straight away.
        if (tag.getBoolean(TAG_DONE)) return false;
        // A 5-tick slowness at amplifier 4 is reapplied on every held tick, so the player stays
        // slowed only while holding.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 4, false, false, false));
        // Pitch rises with the hold: 0.66 at 40 ticks and 0.82 at 80 ticks.
        if (heldTicks > 0 && heldTicks % 40 == 0) level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.5F + heldTicks * 0.004F);
        // The done flag is written before dominateDeath runs, so the effect is applied once per
        // hold.
        if (heldTicks >= hold) {
            tag.putBoolean(TAG_DONE, true); instance.markDirty();
            dominateDeath(instance, player, mode);
            return false;
        }
        return true;
    }

    private void dominateDeath(ManasSkillInstance instance, ServerPlayer player, int mode) {
        ServerLevel level = player.serverLevel();
        double radius = CONFIG.dominateRadius;
        // EP cap as a percentage of the caster's EP: with 100000 EP and a percentage of 30,
        // targets with 30000 EP or more are skipped.
        double cap = TensuraEPCapability.getEP(player) * CONFIG.dominatePercentage / 100.0;
        NecroUndead.Command command = command(instance);
        int count = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius),
                e -> e != player && e.isAlive() && RaceUtils.isUndead(e) && e.distanceTo(player) <= radius)) {
            if (TensuraEPCapability.getEP(target) >= cap) continue;
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            // A player's custom name is ignored; otherwise targets that are custom-named, carry an
            // existence name, have a permanent owner or already serve the caster are skipped.
            boolean named = target instanceof Player ? false : target.hasCustomName();
            if (named || existence.getName() != null && !existence.getName().isBlank()
                    || existence.getPermanentOwner() != null
                    || SubordinateHelper.isSubordinate(player, target)) continue;
            // The configured duration is multiplied by 1200 ticks with a floor of 20; a value of 5
            // gives 6000 ticks, halved to 3000 for targets with a spirit guard skill.
            int ticks = Math.max(20, CONFIG.dominateDuration * 1200);
            if (resistsSpirit(target)) ticks /= 2;
            MobEffectInstance control = new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), ticks, 0, false, false, true);
            // If the effect is refused, the target gets no owner, is not enlisted and is not
            // counted.
            if (!TensuraMobEffect.addEffect(target, control, player, this, mode)) continue;

            existence.setTemporaryOwner(player.getUUID());
            existence.markDirty();
            if (target instanceof Mob mob) {
                // The mob's current target is cleared before it is enlisted with the stored
                // command; dominated players only get a chat notice.
                mob.setTarget(null);
                NecroUndead.enlist(mob, command);
            } else if (target instanceof Player victim) {
                victim.displayClientMessage(Component.translatable(
                        "trnightmare.skill.necronomicon.dominated", player.getDisplayName())
                        .withStyle(ChatFormatting.DARK_GREEN), false);
            }
            VoidFxEntity.spawn(level, 10,
                    target.getBoundingBox().getCenter(), target.position(), 1.4F, 14);
            count++;
        }
        player.displayClientMessage(Component.translatable(
                "trnightmare.skill.necronomicon.dominate_done", count).withStyle(ChatFormatting.DARK_GREEN), true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WITHER_SPAWN,
                SoundSource.PLAYERS, 1.0F, 0.6F);
        player.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown and mastery point apply even when no target was dominated.
        instance.setCoolDown(Math.max(0, CONFIG.dominateCooldown), mode);
        instance.addMasteryPoint(player);
    }

    // --- MODE_RELEASE: アンデッドの従魔を消費し、EPに応じて魂を得る -------
    private void releaseDeath(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Nothing happens while on cooldown unless the cooldown can be ignored.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) return;
        ServerLevel level = player.serverLevel();
        double ownEP = TensuraEPCapability.getEP(player);
        int souls = 0, count = 0;
        for (LivingEntity sub : undeadSubordinates(player)) {
            if (sub instanceof Player victim) {
                // A subordinate player is released only when its EP is below the threshold
                // percentage of the caster's: with 200000 EP and a threshold of 50, a player at
                // 100000 or more is skipped and survives.
                double threshold = resistsSpirit(victim) ? CONFIG.releasePlayerResist : CONFIG.releasePlayer;
                if (TensuraEPCapability.getEP(victim) >= ownEP * threshold / 100.0) continue;
                souls += CONFIG.releaseSoulsPerPlayer;
            } else {
                // Undead gain a base amount plus a share per 1000 EP, truncated: 5000 EP with 1
                // per undead and 2 per thousand gives 1 + 10 = 11 souls. Their EP drop on death is
                // suppressed.
                souls += CONFIG.releaseSoulsPerUndead
                        + (int) (TensuraEPCapability.getEP(sub) / 1000.0 * CONFIG.releaseSoulsPerThousandEP);
                TensuraStorages.getExistenceFrom(sub).setSkippingEPDrop(true);
            }
            VoidFxEntity.spawn(level, 12, sub.getBoundingBox().getCenter(),
                    player.getBoundingBox().getCenter(), 1.6F, 24);
            // Damage immunity is reset so the killing hit is not absorbed by a recent hit, and
            // maximum damage from a generic kill source is dealt.
            sub.invulnerableTime = 0;
            sub.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
            count++;
        }
        // With nothing released, no souls, cooldown or mastery are granted.
        if (count == 0) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.necronomicon.release_none")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Souls are added to the caster's existing soul points and synced with markDirty.
        existence.setSoulPoints(existence.getSoulPoints() + souls);
        existence.markDirty();
        player.displayClientMessage(Component.translatable("trnightmare.skill.necronomicon.release_done",
                count, souls, existence.getSoulPoints()).withStyle(ChatFormatting.DARK_GREEN), true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 2.0F, 0.6F);
        player.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(Math.max(0, CONFIG.releaseCooldown), mode);
        instance.addMasteryPoint(player);
    }

    // --- MODE_KNIGHT/LICH/REAPER: 魂を消費してアンデッドを作る --------------
    private static int soulCost(int mode) {
        // Any mode other than knight or lich falls to the reaper cost; onHeld calls this only with
        // the three creation modes.
        return switch (mode) {
            case MODE_KNIGHT -> CONFIG.knightSouls;
            case MODE_LICH -> CONFIG.lichSouls;
            default -> CONFIG.reaperSouls;
        };
    }

    private static EntityType<? extends NecroUndeadEntity> undeadType(int mode) {
        // Follows the same fallback as soulCost, so cost and entity type stay paired per mode.
        return switch (mode) {
            case MODE_KNIGHT -> NecronomiconRegistration.DEATH_KNIGHT.get();
            case MODE_LICH -> NecronomiconRegistration.IMITATION_LICH.get();
            default -> NecronomiconRegistration.DEATH_REAPER.get();
        };
    }

    private boolean holdCreate(ManasSkillInstance instance, ServerPlayer player, int heldTicks, int mode) {
        ServerLevel level = player.serverLevel();
        // The hold is at least 10 ticks and the cost is floored at 0.
        int hold = Math.max(10, CONFIG.createHoldTicks);
        int cost = Math.max(0, soulCost(mode));
        CompoundTag tag = instance.getOrCreateTag();
        IExistence existence = TensuraStorages.getExistenceFrom(player);

        if (heldTicks == 0) {
            // On the first tick the cooldown and souls are checked before any state is written, so
            // a refused start leaves no TAG_POINT and the check below ends the hold.
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) return false;
            // 魂が足りるかを先に確認する。
            if (existence.getSoulPoints() < cost && !player.isCreative()) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.necronomicon.not_enough_souls",
                        existence.getSoulPoints(), cost).withStyle(ChatFormatting.RED), true);
                return false;
            }
            // The spawn point is fixed at the start of the hold and read back when it completes;
            // its effect lasts hold + 22 ticks.
            Vec3 point = spawnPoint(player);
            CompoundTag at = new CompoundTag();
            at.putDouble("X", point.x); at.putDouble("Y", point.y); at.putDouble("Z", point.z);
            tag.put(TAG_POINT, at);
            VoidFxEntity fx = VoidFxEntity.spawn(level, 13, point, point, 1.0F, hold + 22);
            tag.putInt(TAG_FX, fx.getId()); tag.putBoolean(TAG_DONE, false); instance.markDirty();
            level.playSound(null, point.x, point.y, point.z, SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.PLAYERS, 1.5F, 0.6F);
        }
        // Stops after the creation has fired, or when no spawn point was recorded.
        if (tag.getBoolean(TAG_DONE) || !tag.contains(TAG_POINT)) return false;
        if (heldTicks < hold) return true;

        // Done is set before souls are checked again, because the soul count may have changed
        // during the hold; a failed check then ends the hold without retrying and without spending
        // souls.
        tag.putBoolean(TAG_DONE, true); instance.markDirty();
        if (!(existence.getSoulPoints() >= cost || player.isCreative())) return false;

        CompoundTag at = tag.getCompound(TAG_POINT);
        Vec3 point = new Vec3(at.getDouble("X"), at.getDouble("Y"), at.getDouble("Z"));
        NecroUndeadEntity undead = undeadType(mode).create(level);
        // If the entity cannot be created, the hold ends with no cost.
        if (undead == null) return false;
        // Faces the player's yaw with zero pitch, and is finalized as a summoned mob before
        // binding to the player and being added to the level.
        undead.moveTo(point.x, point.y, point.z, player.getYRot(), 0F);
        EventHooks.finalizeMobSpawn(undead, level, level.getCurrentDifficultyAt(BlockPos.containing(point)),
                MobSpawnType.MOB_SUMMONED, null);
        NecroUndeadEntity.bind(undead, player, command(instance));
        level.addFreshEntity(undead);
        // クリエイティブでは魂を消費しない。
        if (!player.isCreative()) {
            existence.setSoulPoints(existence.getSoulPoints() - cost);
            existence.markDirty();
        }
        // The reported soul count is read after the deduction.
        player.displayClientMessage(Component.translatable("trnightmare.skill.necronomicon.created",
                undead.getDisplayName(), existence.getSoulPoints()).withStyle(ChatFormatting.DARK_GREEN), true);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.WITHER_SKELETON_AMBIENT,
                SoundSource.PLAYERS, 1.5F, 0.5F);
        player.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(Math.max(0, CONFIG.createCooldown), mode);
        instance.addMasteryPoint(player);
        return false;
    }

    /** 視線方向3ブロック先の地面。見つからなければプレイヤーの位置を返す。*/
    private static Vec3 spawnPoint(Player player) {
        Level level = player.level();
        Vec3 look = player.getLookAngle().multiply(1.0, 0, 1.0);
        look = look.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 want = player.position().add(look.scale(3.0));
        BlockPos.MutableBlockPos pos = BlockPos.containing(want.x, player.getY() + 2.0, want.z).mutable();
        for (int i = 0; i < 8; i++) {
            if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                pos.move(0, -1, 0);
                continue;
            }
            Vec3 floor = new Vec3(want.x, pos.getY() + 1.0, want.z);
            return level.noCollision(new AABB(floor, floor).inflate(0.5, 0, 0.5).expandTowards(0, 2.8, 0))
                    ? floor : player.position();
        }
        // Falls back to the player's position when no solid block is found in eight steps.
        return player.position();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Evolution needs the automatic-evolution gamerule, the config opt-in, the nightmare-ults
        // gamerule and non-null requirements, checked in that order, before the unique-to-ultimate
        // helper runs.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // 明示的なオプトイン。
        if (!CONFIG.enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (EvolutionConditions.NECRONOMICON_REQUIREMENTS == null) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.NECRONOMICON.get(),
                EvolutionConditions.NECRONOMICON_REQUIREMENTS,
                Component.translatable("trnightmare.skill.necronomicon.evolved")
                        .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
