/*
 * Lets a player's owned spiritual creature move into the doll with a lead, then drives that
 * spirit's skills and hands it back when the doll dies. The interaction finds a candidate, and
 * possess() serialises it into the spirit compound, flips the synced POSSESSED flag, copies its
 * skills, recalculates stats and EP and removes the original. The stat overrides and applyStats()
 * all read isPossessed(), so the flag must be set before stats are reapplied. onSecond() picks
 * ready magic or battlewill skills for the shared beginSkill/tickSkill machinery. die() restores
 * the spirit from the saved compound, and the save methods carry both flag and compound across
 * reloads.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.entity.template.subclass.ISpiritual;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The arch doll.
 *
 * <p>Using a lead on it possesses the nearest spiritual creature the player
 * owns within {@code archPossessRadius}: {@link #possess} saves the creature
 * into {@link #spirit}, copies its skills and a share of its EP, and discards
 * it — the doll carries the spirit until it dies, when the spirit is released
 * again at half health. A possessed doll uses its magic and battlewill skills
 * against its target.
 */
public class ArchDollEntity extends AbstractDollEntity {

    /**
     * Synced so clients can read isPossessed(), for example for the accent colour, while the
     * spirit compound itself stays server-side only.
     */
    private static final EntityDataAccessor<Boolean> POSSESSED =
            SynchedEntityData.defineId(ArchDollEntity.class, EntityDataSerializers.BOOLEAN);

    /** The held spirit's entity compound (empty = no spirit bound). */
    private CompoundTag spirit = new CompoundTag();
    /**
     * Counts down once per onSecond() call; while above zero no new skill is started.
     */
    private int skillCooldown;

    public ArchDollEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    private static GolemancyConfig cfg() {
        return GolemancyConfig.get();
    }

    @Override
    public DollType dollType() {
        return DollType.ARCH;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(POSSESSED, false);
    }

    /** Whether a spirit possesses this doll. */
    @Override
    public boolean isPossessed() {
        return entityData.get(POSSESSED);
    }

    @Override
    public int accentRgb() {
        // Possessed dolls use a violet accent.
        return isPossessed() ? 0x9A7CFF : super.accentRgb();
    }

    // ── Class stats ──────────────────────────────────────────────────────────

    @Override
    protected double baseHealth() {
        // The multiplier is clamped to at least 1, so possession never lowers health; with
        // archHealth 40 and multiplier 1.5 the base becomes 60.
        return cfg().archHealth * (isPossessed() ? Math.max(1.0, cfg().archPossessedHealthMultiplier) : 1.0);
    }

    @Override
    protected double baseDamage() {
        return cfg().archDamage;
    }

    @Override
    protected double baseArmor() {
        // A negative configured bonus is treated as 0, so possession never lowers armor.
        return cfg().archArmor + (isPossessed() ? Math.max(0.0, cfg().archPossessedArmorBonus) : 0.0);
    }

    @Override
    protected double typeDrainMultiplier() {
        return cfg().archDrainMultiplier;
    }

    // ── Interaction: possession ──────────────────────────────────────────────

    @Override
    protected InteractionResult interactDoll(Player player, InteractionHand hand, ItemStack stack) {
        // Only a lead triggers possession.
        if (!stack.is(Items.LEAD)) return InteractionResult.PASS;
        // All outcomes are decided server-side; the client only returns the matching success
        // result.
        if (!level().isClientSide()) {
            if (isPossessed()) {
                player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.already_possessed")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            } else if (isAwakened()) {
                // An awakened doll refuses possession here, matching the guard inside possess().
                player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.awakened_vessel")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
            } else {
                LivingEntity candidate = candidate(player);
                if (candidate == null) {
                    // Shows the raw configured radius with no decimals (16.0 reads "16"), while
                    // the search itself clamps the radius to at least 1.
                    player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.no_spirit",
                            String.format(Locale.ROOT, "%.0f", cfg().archPossessRadius))
                            .withStyle(net.minecraft.ChatFormatting.RED), true);
                } else {
                    // The display name is captured before possess(), which discards the host.
                    Component name = candidate.getDisplayName();
                    // When the host cannot be serialised possess() returns false and the player
                    // gets no message.
                    if (possess(candidate)) {
                        player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.possessed", name)
                                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
                    }
                }
            }
        }
        // Any lead use returns success even when nothing was possessed, so the shared item
        // protocol stops here and never tries to dress the doll with the lead.
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    /** Nearest spiritual entity the player owns within the possession radius. */
    @Nullable
    private LivingEntity candidate(Player owner) {
        // The search area is the doll's bounding box grown by r on every side, a box rather than a
        // sphere; the closest match is chosen by squared distance.
        double r = Math.max(1.0, cfg().archPossessRadius);
        // Players and every construct, including other dolls, are excluded, and the creature's
        // resolved owner must equal this player's UUID.
        return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r), entity ->
                entity != this && entity.isAlive() && !(entity instanceof Player)
                        && !(entity instanceof AbstractConstructEntity)
                        && spiritual(entity)
                        && owner.getUUID().equals(ownerOf(entity)))
                .stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    /** Whether the entity counts as spiritual; false if the race check fails. */
    public static boolean spiritual(LivingEntity entity) {
        if (entity instanceof ISpiritual) return true;
        // An exception from the race lookup counts as not spiritual, so one odd entity cannot
        // break the candidate scan.
        try {
            return RaceUtils.isSpiritual(entity);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Best-effort owner of a creature (permanent, summoner, tame, temporary). */
    @Nullable
    public static UUID ownerOf(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence != null) {
            // Owners are tried in a fixed order: permanent owner, summoner, tame owner, then
            // temporary owner; the first non-null wins.
            if (existence.getPermanentOwner() != null) return existence.getPermanentOwner();
            if (existence.getSummoner() != null) return existence.getSummoner();
        }
        if (entity instanceof TamableAnimal tamable && tamable.getOwnerUUID() != null) return tamable.getOwnerUUID();
        return existence == null ? null : existence.getTemporaryOwner();
    }

    // ── Possession: save → destroy → rebuild ─────────────────────────────────

    /**
     * Take over {@code host}: save it as the spirit, copy its skills, add a
     * share of its EP, and discard the original. Fails (false) off the server,
     * when already possessed or awakened, or when the host cannot be saved.
     */
    public boolean possess(LivingEntity host) {
        if (!(level() instanceof ServerLevel level) || isPossessed() || isAwakened()) return false;

        CompoundTag saved = new CompoundTag();
        // The host is serialised first, and if that fails the method returns before any skill,
        // name or stat has changed.
        if (!host.saveAsPassenger(saved)) return false;

        // Copy the host's skills the doll does not have yet.
        Skills from = SkillAPI.getSkillsFrom(host);
        Skills into = SkillAPI.getSkillsFrom(this);
        // Iterates a snapshot of the host's learned skills, so the host's live collection is not
        // walked while skills are copied.
        for (ManasSkillInstance instance : new ArrayList<>(from.getLearnedSkills())) {
            // Skills the doll already knows are kept as they are rather than overwritten by the
            // host's copy.
            if (into.getSkill(instance.getSkill()).isPresent()) continue;
            // Each skill copy is wrapped on its own, so one failing skill is skipped without
            // aborting the possession.
            try {
                ManasSkillInstance copy = instance.copy();
                if (into.learnSkill(copy) && instance.isToggled()) {
                    // The toggle is applied to the instance the doll actually stored, and
                    // onToggleOn runs with the doll as the holder.
                    into.getSkill(instance.getSkill()).ifPresent(learned -> {
                        learned.setToggled(true);
                        learned.onToggleOn(this);
                    });
                }
            } catch (RuntimeException ignored) {
            }
        }
        into.markDirty();

        IExistence hostExistence = TensuraStorages.getExistenceFrom(host);
        // A host with no existence record, or with negative EP, contributes 0 EP.
        double hostEp = hostExistence == null ? 0.0 : Math.max(0.0, hostExistence.getEP());
        // Prefers the host's custom name and falls back to its type name.
        Component name = host.hasCustomName() && host.getCustomName() != null ? host.getCustomName() : host.getName();

        // Spirit and flag are set before applyStats(), because baseHealth, baseArmor and toughness
        // all branch on isPossessed().
        spirit = saved;
        entityData.set(POSSESSED, true);
        setCustomName(name);
        setCustomNameVisible(true);

        // Name the doll's own existence record after the host.
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence != null) {
            existence.setName(name.getString());
            existence.markDirty();
        }

        // Keeps the health fraction across the stat change: at 20 of 40 health the fraction is
        // 0.5, and if the new maximum is 60 health becomes 30; the 1.0 floors avoid division by
        // zero and a zero result.
        float fraction = getHealth() / Math.max(1.0f, getMaxHealth());
        applyStats();
        // E.g. tier maxEp 1000 plus host EP 4000 times a share of 0.25 gives 2000 EP; a negative
        // share counts as 0.
        setHealth(Math.max(1.0f, getMaxHealth() * fraction));
        // Tier EP plus the host's inherited share.
        SummonExistenceHelper.applySummonExistence(this,
                tier().maxEp() + hostEp * Math.max(0.0, cfg().archSpiritEpShare));

        // The host is removed only after everything above succeeded; its full state lives on in
        // the spirit compound.
        host.discard();
        level.broadcastEntityEvent(this, AbstractDollEntity.EVENT_POSSESS);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.NEUTRAL, 1.4f, 0.7f);
        level.playSound(null, blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.NEUTRAL, 1.0f, 0.8f);
        return true;
    }

    // ── Behavior: skillset AI ────────────────────────────────────────────────

    @Override
    protected void onSecond(ServerLevel level) {
        // The cooldown ticks down before the guards, so it also recovers while the doll is idle or
        // not possessed.
        if (skillCooldown > 0) skillCooldown--;
        LivingEntity target = getTarget();
        if (!isPossessed() || target == null || !target.isAlive()
                || skillCooldown > 0 || usingSkill()) return;

        // Pick a random ready magic or battlewill skill.
        List<ManasSkillInstance> usable = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(this).getLearnedSkills()) {
            if (instance.getSkill() instanceof Magic || instance.getSkill() instanceof Battlewill) {
                // Only skills not on cooldown in mode 0 are candidates, the same mode beginSkill()
                // later presses.
                if (!instance.onCoolDown(0)) usable.add(instance);
            }
        }
        // 400 is a squared distance, so the target must be within 20 blocks and visible.
        if (usable.isEmpty() || distanceToSqr(target) > 400.0 || !hasLineOfSight(target)) return;
        if (beginSkill(usable.get(random.nextInt(usable.size())), target, 0)) {
            // The cooldown is set only when the press succeeded; a configured 0 still becomes 1,
            // so at most one skill starts per onSecond() call.
            skillCooldown = Math.max(1, cfg().archSkillCooldownSeconds);
        }
    }

    // ── Release: the spirit steps out alive ──────────────────────────────────

    @Override
    public void die(DamageSource source) {
        // Release happens before super.die() so the spirit is restored while the doll is still in
        // the level at its position.
        if (level() instanceof ServerLevel level && isPossessed() && !spirit.isEmpty()) {
            release(level);
        }
        super.die(source);
    }

    private void release(ServerLevel level) {
        CompoundTag saved = spirit;
        // The compound is cleared before loading, so a second call finds nothing and cannot spawn
        // the spirit twice.
        spirit = new CompoundTag();
        Entity freed = EntityType.loadEntityRecursive(saved, level, entity -> {
            // The freed entity appears at the doll's position and yaw, with its pitch reset to 0.
            entity.moveTo(getX(), getY(), getZ(), getYRot(), 0.0f);
            return entity;
        });
        if (freed == null) return;
        if (freed instanceof LivingEntity living) {
            // The spirit steps out at half health.
            living.setHealth(Math.max(1.0f, living.getMaxHealth() * 0.5f));
            // Clearing the saved hurt and death timers keeps the restored creature from resuming a
            // hurt or death animation.
            living.hurtTime = 0;
            living.deathTime = 0;
        }
        // The restored entity keeps the host's saved UUID, so it is added only when no entity with
        // that UUID is already in the level.
        if (level.getEntity(freed.getUUID()) == null) level.addFreshEntity(freed);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.NEUTRAL, 1.2f, 1.2f);
    }

    @Override
    public void applyStats() {
        super.applyStats();
        AttributeInstance toughness = getAttribute(Attributes.ARMOR_TOUGHNESS);
        // Toughness is 2 plus the tier while possessed, capped at 12 (tier 3 gives 5, tier 10 and
        // up give 12), and 0 otherwise.
        if (toughness != null) toughness.setBaseValue(isPossessed() ? Math.min(12.0, 2.0 + tier().tier()) : 0.0);
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Possessed", isPossessed());
        // A copy is stored so later edits to the spirit compound cannot alter the written tag; an
        // empty spirit writes no key.
        if (!spirit.isEmpty()) tag.put("Spirit", spirit.copy());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // The flag and spirit are restored before the superclass reads its data, so anything that
        // step derives from isPossessed() sees the saved state; a missing key reads as false or an
        // empty compound.
        entityData.set(POSSESSED, tag.getBoolean("Possessed"));
        spirit = tag.getCompound("Spirit");
        super.readAdditionalSaveData(tag);
    }
}
