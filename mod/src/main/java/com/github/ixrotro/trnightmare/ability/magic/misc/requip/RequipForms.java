package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.RequipMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.RequipMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared logic for the armor forms: state access, current form, unlock/lockout, enter/exit, flash change, follow-up grants, and the combat rules.
 * All state lives in {@link RequipStorage#FORM_STATE}; times are measured in game time.
 */
public final class RequipForms {

    /** Path prefix of the per-form cosmetic overlays. */
    private static final String COSMETIC_FOLDER = "requip/";

    private RequipForms() {
    }

    // ---- data keys (compound-tag entries on the form_state attachment) ----

    /** 0 = unarmed, otherwise `RequipForm#ordinal() + 1`. */
    private static final String ACTIVE = "Active";
    /** Reflex toggle. */
    private static final String REFLEX = "Reflex";
    /** Reflex cooldown end (game time). */
    private static final String REFLEX_AT = "ReflexAt";
    /** Flash-change invulnerability end (game time). */
    private static final String INVULNERABLE_UNTIL = "InvulnerableUntil";
    /** Flash-change damage-bonus end (game time). */
    private static final String BONUS_UNTIL = "BonusUntil";

    /** Earliest game time the next Flash-change may fire (its cooldown end). */
    private static final String FLASH_READY = "FlashReady";
    /** Adamantine barrier window end (game time). */
    private static final String BARRIER_UNTIL = "BarrierUntil";
    /** Clear-Heart counter armed until (game time). */
    private static final String COUNTER_UNTIL = "CounterUntil";
    /** Claw charges used in the current window. */
    private static final String CLAW_COUNT = "ClawCount";
    /** Game time the rapid-claw count resets. */
    private static final String CLAW_RESET = "ClawReset";
    /** Whether the current flight ability was granted by a form. */
    private static final String GRANTED_FLIGHT = "GrantedFlight";
    /** Next durability-note time; throttles the readout. */
    private static final String NEXT_NOTE = "NextNote";

    // ---- stat-modifier identifiers ----

    private static final ResourceLocation ARMOR_ID = id("armor");
    private static final ResourceLocation TOUGHNESS_ID = id("toughness");
    private static final ResourceLocation KNOCKBACK_ID = id("knockback");
    private static final ResourceLocation ATTACK_SPEED_ID = id("attack_speed");
    private static final ResourceLocation MOVEMENT_ID = id("movement");

    /** Worn forms by entity id, as synced to the client. */
    private static final Map<Integer, Integer> CLIENT_FORMS = new HashMap<>();

    /**
     * Stable ids let clearStats remove exactly what applyStats added.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "requip_form_" + name);
    }

    private static NightmareRequipMagicConfig.TheKnight knight() {
        return NightmareRequipMagicConfig.get().TheKnight;
    }

    /**
     * NeoForge getData attaches a fresh default when the player has none, which is why read-only
     * paths check hasData first.
     */
    private static CompoundTag state(ServerPlayer player) {
        return player.getData(RequipStorage.FORM_STATE.get());
    }

    /** Records an entity's worn form on the client (a negative form clears it). */
    public static void setClientForm(int entityId, int form) {
        // Negative values come from broadcast(player, -1) on dismiss.
        if (form < 0) {
            CLIENT_FORMS.remove(entityId);
        } else {
            CLIENT_FORMS.put(entityId, form);
        }
    }

    /**
     * Returns the live map, not a copy. Entries stay until a negative form arrives for that entity
     * id.
     */
    public static Map<Integer, Integer> clientForms() {
        return CLIENT_FORMS;
    }

    /** The form worn by `entity`: from the synced map on the client, from the server state otherwise. */
    @Nullable
    public static RequipForm active(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            Integer form = CLIENT_FORMS.get(entity.getId());
            return form == null ? null : RequipForm.of(form);
        }
        if (entity instanceof ServerPlayer player && player.hasData(RequipStorage.FORM_STATE.get())) {
            // A missing Active key reads 0, so of(-1) is asked, and callers treat the result as
            // unarmed.
            return RequipForm.of(state(player).getInt(ACTIVE) - 1);
        }
        return null;
    }

    // ---- cosmetic-overlay access ----

    /** Whether `cosmetic` should render on `entity` (form overlays only for the worn form). */
    public static boolean cosmeticWorn(LivingEntity entity, ResourceLocation cosmetic) {
        if (!isFormCosmetic(cosmetic)) {
            return true;
        }
        RequipForm active = active(entity);
        // Only the path is compared, so an overlay from any namespace with the matching path
        // counts.
        return active != null && cosmetic.getPath().equals(COSMETIC_FOLDER + active.id());
    }

    /** The `requip/` overlay key of `form`. */
    public static ResourceLocation cosmeticId(RequipForm form) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", COSMETIC_FOLDER + form.id());
    }

    /** Whether `cosmetic` is a per-form `requip/` overlay. */
    public static boolean isFormCosmetic(ResourceLocation cosmetic) {
        return cosmetic.getPath().startsWith(COSMETIC_FOLDER);
    }

    /** The raw per-player attachment data. */
    public static CompoundTag data(ServerPlayer player) {
        return player.getData(RequipStorage.FORM_STATE.get());
    }

    /**
     * Keys are built from the enum ordinal, as is the Active value, so reordering or inserting
     * RequipForm constants silently moves saved durability, lockouts, Armor Art cooldowns and the
     * worn form onto different forms.
     */
    private static String duraKey(RequipForm form) {
        return "Dura" + form.ordinal();
    }

    private static String lockKey(RequipForm form) {
        return "Lock" + form.ordinal();
    }

    /** Per-form Armor Art ready-time key (game time). */
    public static String artKey(RequipForm form) {
        return "ArtReady" + form.ordinal();
    }

    /** Sets the Armor Art skill's cooldown to `seconds` across all modes. */
    private static void setArtCooldown(ManasSkillInstance skill, int seconds) {
        // Every mode gets the same value, so switching modes cannot bypass the cooldown.
        for (int mode = 0; mode < skill.getModes(); mode++) {
            skill.setCoolDown(seconds, mode);
        }
    }

    /** Starts the form's Armor Art cooldown on the skill and records its end in the persisted state. */
    public static void startArtCooldown(ServerPlayer player, ManasSkillInstance skill, RequipForm form) {
        setArtCooldown(skill, Math.max(0, form.cfg().artCooldown));
        // The end time is derived from the value the skill reports back, converted from seconds to
        // ticks: a 12 s cooldown at game time 1000 stores 1240.
        data(player).putLong(artKey(form), player.level().getGameTime() + (long) skill.getCoolDown(0) * 20L);
        skill.markDirty();
    }

    /** Loads the form Armor Art cooldown from the persisted clock into the in-memory skill (called on form change; 0 = ready). */
    private static void loadArtCooldown(ServerPlayer player, RequipForm form) {
        // The skill holds a single cooldown shared by all forms, so each form's own end time is
        // swapped in on entry. A missing key reads as 0, so left is negative and the art is ready.
        long left = data(player).getLong(artKey(form)) - player.level().getGameTime();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        storage.getSkill(RequipMagics.ARMOR_ART.get()).ifPresent(armorArt -> {
            // Rounds up to whole seconds, so a partial second still counts: 41 ticks left gives 3
            // s, 40 gives 2 s.
            setArtCooldown(armorArt, left > 0 ? (int) ((left + 19) / 20) : 0);
            armorArt.markDirty();
            storage.markDirty();
        });
    }

    /** Durability of the form in `[0, 1]` (1 = intact). */
    public static double durability(ServerPlayer player, RequipForm form) {
        CompoundTag tag = state(player);
        // A missing key means intact: tick drops full entries and shatter writes 1.0.
        return tag.contains(duraKey(form)) ? tag.getDouble(duraKey(form)) : 1.0D;
    }

    /** Total durability across unlocked, usable forms. */
    public static double totalDurability(ServerPlayer player) {
        double total = 0.0D;
        for (RequipForm form : RequipForm.values()) {
            // Locked forms count for nothing, so the total ranges from 0 to the number of forms.
            if (unlocked(player, form) && lockedFor(player, form) <= 0L) {
                total += durability(player, form);
            }
        }
        return total;
    }

    /** Ticks left until `form` is usable (0 = ready). */
    public static long lockedFor(ServerPlayer player, RequipForm form) {
        // A missing key reads 0, giving 0 once clamped.
        return Math.max(0L, state(player).getLong(lockKey(form)) - player.level().getGameTime());
    }

    /** The player's learned The Knight instance, or `null` if absent. */
    @Nullable
    public static ManasSkillInstance knightInstance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(RequipMagics.THE_KNIGHT.get()).orElse(null);
    }

    /**
     * Whether `form` is unlocked. A mastered The Knight unlocks every form; otherwise `unlockMastery` decides (0 or less = as soon as learned,
     * below 1 = that fraction of max mastery, 1+ = only once mastered).
     */
    public static boolean unlocked(LivingEntity entity, RequipForm form) {
        ManasSkillInstance skill = knightInstance(entity);
        if (skill == null) {
            return false;
        }
        if (skill.isMastered(entity)) {
            return true;
        }
        double need = form.cfg().unlockMastery;
        if (need <= 0D) {
            // With a threshold of 0 or less, a learned skill still stays locked while its mastery
            // is negative.
            return skill.getMastery() >= 0D;
        }
        // A threshold of 1 or more is only met by the mastered check above. Example: 0.25 with max
        // mastery 400 unlocks at 100.
        return need < 1D && skill.getMastery() >= need * skill.getMaxMastery();
    }

    /** Whether the player can don `form` right now (unlocked, not broken, not already in it). Costs are paid by the action. */
    public static boolean canEnter(ServerPlayer player, RequipForm form) {
        return unlocked(player, form)
                && lockedFor(player, form) <= 0L
                && active(player) != form;
    }

    /**
     * Dons `form`: applies its stats and flight, loads its Armor Art cooldown, grants follow-up skills and syncs the form to clients.
     * With `flash`, a Flash Change is triggered as well.
     *
     * @return `true` if the form was entered, `false` if the entry gate stopped it.
     */
    public static boolean enter(ServerPlayer player, RequipForm form, boolean flash) {
        if (!RequipForms.canEnter(player, form)) {
            return false;
        }
        CompoundTag tag = RequipForms.state(player);
        // Switching forms goes straight through here without dismiss. The shared modifier ids let
        // applyStats overwrite the old form's values, a zero amount removes a stat the new form
        // lacks, and updateFlight revokes flight that Black Wing granted.
        tag.putInt(ACTIVE, form.ordinal() + 1);
        // Load this form's Armor Art cooldown into the skill.
        loadArtCooldown(player, form);
        // A fresh armoring starts with a clean slate.
        tag.remove(BARRIER_UNTIL);
        tag.remove(COUNTER_UNTIL);
        tag.remove(CLAW_COUNT);
        RequipForms.applyStats(player, form);
        RequipForms.updateFlight(player, form);
        if (flash) {
            // On cooldown flashChange does nothing, and the entry still succeeds.
            flashChange(player);
        }
        RequipForms.grantFollowUps(player);
        RequipForms.broadcast(player, form.ordinal());
        // Equip effect and sounds.
        ServerLevel level = player.serverLevel();
        RequipArmory.flash(level, player);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0F, 0.9F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.3F);
        note(player, form);
        return true;
    }

    /** Flash Change: short invulnerability plus a bonus-damage window, on its own cooldown. */
    public static void flashChange(ServerPlayer player) {
        CompoundTag tag = state(player);
        long now = player.level().getGameTime();
        // A missing ready time reads 0, so the first Flash change always fires.
        if (now < tag.getLong(FLASH_READY)) {
            return;
        }
        NightmareRequipMagicConfig.TheKnight cfg = knight();
        tag.putLong(FLASH_READY, now + Math.max(0, cfg.flashCooldownTicks));
        tag.putLong(INVULNERABLE_UNTIL, now + Math.max(0, cfg.flashInvulnerableTicks));
        tag.putLong(BONUS_UNTIL, now + Math.max(0, cfg.flashBonusTicks));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8F, 1.8F);
    }

    /**
     * Removes the active form's stats and flight; durability and cooldowns are kept. `quiet` skips the sound.
     */
    public static void dismiss(ServerPlayer player, boolean quiet) {
        // Guards against attaching state to a player who never armored.
        if (!player.hasData(RequipStorage.FORM_STATE.get())) {
            return;
        }
        CompoundTag tag = state(player);
        if (tag.getInt(ACTIVE) <= 0) {
            return;
        }
        tag.putInt(ACTIVE, 0);
        // Pending barrier and counter windows end with the form.
        tag.remove(BARRIER_UNTIL);
        tag.remove(COUNTER_UNTIL);
        clearStats(player);
        RequipForms.updateFlight(player, null);
        // A negative form makes clients drop the entity from their map.
        broadcast(player, -1);
        if (!quiet) {
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS,
                0.8F, 1.1F);
        }
    }

    /** Locks every form out for `seconds`, restores their durability and quietly dismisses the active form. */
    public static void lockAll(ServerPlayer player, int seconds) {
        CompoundTag tag = state(player);
        // The long cast precedes the multiply so large second counts cannot overflow int. Example:
        // 30 s gives 600 ticks.
        long until = player.level().getGameTime() + (long) Math.max(0, seconds) * 20L;
        for (RequipForm form : RequipForm.values()) {
            tag.putLong(lockKey(form), until);
            tag.putDouble(duraKey(form), 1.0D);
        }
        // Dismissing after the writes keeps the restored state intact. The quiet flag avoids the
        // unequip sound.
        dismiss(player, true);
    }

    /** Break: removes the form, resets its durability, starts the lockout. */
    private static void shatter(ServerPlayer player, RequipForm form) {
        CompoundTag tag = state(player);
        // Durability is restored at once, so the form returns intact after the lockout ends.
        tag.putLong(lockKey(form), player.level().getGameTime() + (long) Math.max(0, knight().breakLockoutSeconds) * 20L);
        tag.putDouble(duraKey(form), 1.0D);
        // Dismissed quietly so the shatter sounds below replace the unequip sound.
        dismiss(player, true);
        // Shatter effect for the broken form.
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        RequipMagicFxPacket.send(level, at, new RequipMagicFxPacket(7, player.getId(), -1, at, at, 18, form.ordinal(),
            player.getRandom().nextLong()));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.4F, 0.7F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ANVIL_BREAK, SoundSource.PLAYERS, 0.7F, 1.2F);
        player.displayClientMessage(Component.translatable(
            "trnightmare.magic.the_knight.shattered", form.title(), Math.max(0, knight().breakLockoutSeconds)).withStyle(ChatFormatting.RED), true);
    }

    /** Follow-ups: grants the Armor Art skill, and Titania's Resolve once The Knight is mastered. */
    private static void grantFollowUps(ServerPlayer player) {
        // Called on every entry. learn does nothing for skills already known.
        learn(player, RequipMagics.ARMOR_ART.get());
        ManasSkillInstance knight = knightInstance(player);
        if (knight != null && knight.isMastered(player)) {
            learn(player, RequipMagics.TITANIAS_RESOLVE.get());
        }
    }

    /** Learns `skill` if the player lacks it, with mastery raised to at least 0, and announces it. Otherwise a no-op. */
    private static void learn(ServerPlayer player, ManasSkill skill) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Mastery is checked again after learning because a negative start would keep the skill
        // below the unlock floor.
        if (storage.getSkill(skill).isEmpty()) {
            SkillHelper.learnSkill(player, skill);
            storage.getSkill(skill).ifPresent(learned -> {
                if (learned.getMastery() < 0D) {
                    learned.setMastery(0D);
                }
                learned.markDirty();
            });
            storage.markDirty();
            player.displayClientMessage(Component.translatable("trnightmare.magic.the_knight.learned", skill.getName()).withStyle(ChatFormatting.GOLD), false);
        }
    }

    // ---- sync ----

    /** Sends the worn form (-1 = none) to clients around the player. */
    public static void broadcast(ServerPlayer player, int form) {
        Vec3 at = player.position();
        RequipMagicFxPacket.send(player.serverLevel(), at,
            new RequipMagicFxPacket(6, player.getId(), -1, at, at, 0, form, 0L));
    }

    /** Sends `player`'s worn form to one `watcher`. */
    public static void sendTo(ServerPlayer watcher, ServerPlayer player) {
        // Nothing is sent for an unarmed player, since the watcher has no entry to clear.
        RequipForm active = active(player);
        if (active != null) {
            Vec3 at = player.position();
            PacketDistributor.sendToPlayer(watcher, new RequipMagicFxPacket(6, player.getId(), -1, at, at, 0,
                active.ordinal(), 0L));
        }
    }

    // ---- stats ----

    /** Writes a stat modifier (an amount of about 0 removes it). */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Near-zero amounts remove the modifier rather than leaving a no-op one behind.
        if (Math.abs(amount) < 1.0E-6D) {
            instance.removeModifier(id);
        } else {
            // Transient modifiers are not saved with the player, which is why tick reapplies the
            // worn form's stats every second, for example after a relog. The fixed ids make a
            // repeat call overwrite rather than stack.
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static void applyStats(ServerPlayer player, RequipForm form) {
        NightmareRequipMagicConfig.Form cfg = form.cfg();
        modifier(player, Attributes.ARMOR, ARMOR_ID, cfg.armor, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, cfg.toughness, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, cfg.knockbackResistance, AttributeModifier.Operation.ADD_VALUE);
        // Multiplied-total modifiers scale the final value: 0.1 means ×1.1, -0.2 means ×0.8.
        modifier(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID, cfg.attackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.MOVEMENT_SPEED, MOVEMENT_ID, cfg.movementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void clearStats(ServerPlayer player) {
        for (var entry : Map.of(
            Attributes.ARMOR, ARMOR_ID,
            Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID,
            Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID,
            Attributes.ATTACK_SPEED, ATTACK_SPEED_ID,
            Attributes.MOVEMENT_SPEED, MOVEMENT_ID).entrySet()) {
            AttributeInstance instance = player.getAttribute(entry.getKey());
            if (instance != null) {
                instance.removeModifier(entry.getValue());
            }
        }
    }

    /** Black Wing grants flight; only flight that a form granted is taken away again. */
    private static void updateFlight(ServerPlayer player, @Nullable RequipForm form) {
        CompoundTag tag = state(player);
        boolean wants = form == RequipForm.BLACK_WING;
        // Flight is only marked as granted when the player could not already fly. Creative or
        // other flight is never flagged, so it is never taken away here.
        if (wants && !player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            tag.putBoolean(GRANTED_FLIGHT, true);
            player.onUpdateAbilities();
        } else if (!wants && tag.getBoolean(GRANTED_FLIGHT)) {
            tag.remove(GRANTED_FLIGHT);
            // The granted flag is cleared even for creative or spectator players, whose own flight
            // is left alone.
            if (!player.isCreative() && !player.isSpectator()) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
    }

    /** Actionbar readout of the form's remaining durability in percent. */
    private static void note(ServerPlayer player, RequipForm form) {
        // Rounding up means a worn-but-unbroken form never reads 0%.
        int percent = (int) Math.ceil(durability(player, form) * 100.0D);
        player.displayClientMessage(Component.translatable("trnightmare.magic.the_knight.durability", form.title(), percent).withStyle(ChatFormatting.GOLD),
            true);
    }

    // ---- tick ----

    /**
     * Once a second: regenerates the durability of all forms not worn, reapplies the worn form and drains its magicule upkeep.
     */
    public static void tick(ServerPlayer player) {
        // Runs once per 20 player ticks. The attachment check keeps players who never armored from
        // having state created.
        if (player.tickCount % 20 != 0 || !player.hasData(RequipStorage.FORM_STATE.get())) {
            return;
        }
        CompoundTag tag = state(player);
        RequipForm active = RequipForm.of(tag.getInt(ACTIVE) - 1);

        // Forms not worn regain durability; a full one drops its entry.
        double regen = Math.max(0.0D, knight().durabilityRegenPerSecond);
        for (RequipForm form : RequipForm.values()) {
            // The worn form never regains durability. A form with no entry is already full and is
            // skipped.
            if (form != active && tag.contains(duraKey(form))) {
                double healed = Math.min(1.0D, tag.getDouble(duraKey(form)) + regen);
                if (healed >= 1.0D) {
                    tag.remove(duraKey(form));
                } else {
                    tag.putDouble(duraKey(form), healed);
                }
            }
        }
        // Regeneration runs even with no form worn or the skill lost, so broken-down forms recover
        // while unarmored.
        if (active == null) {
            return;
        }
        if (knightInstance(player) == null) {
            dismiss(player, false);
            return;
        }
        // Reapply the worn form's stats and flight.
        applyStats(player, active);
        updateFlight(player, active);

        // Upkeep: a per-second magicule drain; without enough magicule the form is dismissed. Infinite materials wear the form free.
        if (!player.hasInfiniteMaterials()) {
            double upkeep = active.cfg().upkeepPerSecond;
            // The cost is checked before draining, so an unaffordable tick dismisses instead of
            // partly draining.
            if (TensuraStorages.getExistenceFrom(player).getMagicule() < upkeep) {
                dismiss(player, false);
                player.displayClientMessage(Component.translatable("trnightmare.magic.the_knight.exhausted").withStyle(ChatFormatting.RED), true);
                return;
            }
            EnergyHelper.drainEnergy(player, null, upkeep, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }
    }

    /** Death quietly dismisses the worn form. */
    public static void onDeath(ServerPlayer player) {
        dismiss(player, true);
    }

    // ---- ability hooks & mechanics state ----

    /** Arms the Adamantine barrier window for `ticks`: frontal hits inside it are blocked. */
    public static void setBarrier(ServerPlayer player, int ticks) {
        // At least one tick, so the window is always armed.
        state(player).putLong(BARRIER_UNTIL, player.level().getGameTime() + Math.max(1, ticks));
    }

    /** Arms the Clear-Heart counter for `ticks`: the next hit from a living attacker is countered. */
    public static void setCounter(ServerPlayer player, int ticks) {
        state(player).putLong(COUNTER_UNTIL, player.level().getGameTime() + Math.max(1, ticks));
    }

    /**
     * Spends one claw charge and returns the charges left (0 = all spent, the count resets). The count resets 50 ticks after the last use.
     */
    public static int useClawCharge(ServerPlayer player, int max) {
        CompoundTag tag = state(player);
        long now = player.level().getGameTime();
        // The count carries over only while inside the reset window. A missing reset key reads 0,
        // so the first use starts fresh.
        int count = now < tag.getLong(CLAW_RESET) ? tag.getInt(CLAW_COUNT) : 0;
        count++;
        tag.putInt(CLAW_COUNT, count);
        // Each use pushes the reset deadline 50 ticks further out.
        tag.putLong(CLAW_RESET, now + 50L);
        // Example with max 3: successive uses return 2, 1, then 0, and the count resets. A max
        // below 1 acts as 1.
        if (count >= Math.max(1, max)) {
            tag.remove(CLAW_COUNT);
            tag.remove(CLAW_RESET);
            return 0;
        }
        return Math.max(1, max) - count;
    }

    /** Toggles Reflex; returns the new state. When on, fire or lightning damage auto-arms the matching empress form. */
    public static boolean toggleReflex(ServerPlayer player) {
        CompoundTag tag = state(player);
        boolean on = !tag.getBoolean(REFLEX);
        tag.putBoolean(REFLEX, on);
        return on;
    }

    public static boolean reflexOn(ServerPlayer player) {
        return player.hasData(RequipStorage.FORM_STATE.get()) && state(player).getBoolean(REFLEX);
    }

    /** Whether `source` counts as fire damage. */
    public static boolean isFire(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE)
                || source.is(TensuraTags.DamageTypes.IS_MAGIC_FIRE)
                || source.is(TensuraDamageTypes.FIRE_ELEMENTAL)
                || source.is(TensuraDamageTypes.BLACK_FLAME)
                || source.is(TensuraDamageTypes.BURN)
                || source.is(TensuraDamageTypes.FLAME_BREATH)
                || source.is(TensuraDamageTypes.HEAT_WAVE);
    }

    /** Whether `source` counts as lightning damage. */
    public static boolean isLightning(DamageSource source) {
        return source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(TensuraDamageTypes.LIGHTNING_ELEMENTAL)
                || source.is(TensuraDamageTypes.BLACK_LIGHTNING)
                || source.is(TensuraDamageTypes.LIGHTNING)
                || source.is(TensuraDamageTypes.THUNDER_BREATH);
    }

    /**
     * Wears the form's durability by `amount` damage, scaled by max health and the form's `sturdiness` (higher = less wear).
     * At zero the form shatters.
     */
    private static void wear(ServerPlayer player, RequipForm form, float amount) {
        double sturdiness = Math.max(0.01D, form.cfg().sturdiness);
        // Example: max health 20 and sturdiness 2 give a divisor of 40, so a 10-damage hit costs
        // 0.25 durability. The floor of 1 keeps tiny divisors from turning a hit into an instant
        // shatter.
        double next = durability(player, form) - amount / Math.max(1.0D, player.getMaxHealth() * sturdiness);
        if (next <= 0.0D) {
            shatter(player, form);
        } else {
            CompoundTag tag = state(player);
            tag.putDouble(duraKey(form), next);
            long now = player.level().getGameTime();
            // Throttle the durability readout.
            if (now >= tag.getLong(NEXT_NOTE)) {
                // At most one readout every 10 ticks, however often the form is hit.
                tag.putLong(NEXT_NOTE, now + 10L);
                note(player, form);
            }
        }
    }

    /** Whether the hit comes from in front of the player, judged on the horizontal plane. */
    private static boolean frontal(ServerPlayer player, DamageSource source) {
        Vec3 from = source.getSourcePosition();
        // Without a source position the hit is never treated as frontal, so the barrier lets it
        // through.
        if (from == null) {
            return false; // no source position
        }
        Vec3 toSource = from.subtract(player.getEyePosition());
        Vec3 flat = new Vec3(toSource.x, 0.0D, toSource.z);
        // A horizontal offset under 0.01 blocks has no usable direction.
        if (flat.lengthSqr() < 1.0E-4D) {
            return true; // point-blank: no meaningful bearing
        }
        Vec3 look = player.getLookAngle();
        Vec3 lookFlat = new Vec3(look.x, 0.0D, look.z);
        if (lookFlat.lengthSqr() < 1.0E-4D) {
            return true; // looking straight up or down
        }
        // A dot product above 0.2 accepts bearings within about 78 degrees either side of the
        // horizontal look direction.
        return flat.normalize().dot(lookFlat.normalize()) > 0.2D;
    }

    /** Reflex: auto-arms the matching empress on fire/lightning hits if it can be entered, paying its entry cost, then starts the reflex cooldown. */
    private static void reflex(ServerPlayer player, DamageSource source, CompoundTag tag, long now) {
        if (!tag.getBoolean(REFLEX) || now < tag.getLong(REFLEX_AT)) {
            return;
        }
        // Fire is tested first, so a source that counts as both picks the Flame Empress.
        RequipForm want = isFire(source) ? RequipForm.FLAME_EMPRESS : isLightning(source) ? RequipForm.LIGHTNING_EMPRESS : null;
        // canEnter fails while already in the wanted form, so repeated hits neither pay the cost
        // again nor restart the cooldown.
        if (want == null || !canEnter(player, want)) {
            return;
        }
        double cost = want.cfg().enterCost;
        if (!player.hasInfiniteMaterials()) {
            if (TensuraStorages.getExistenceFrom(player).getMagicule() < cost) {
                return;
            }
            EnergyHelper.drainEnergy(player, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }
        // The cooldown is set only after the cost is paid. A failed cost check leaves Reflex ready
        // for the next hit.
        tag.putLong(REFLEX_AT, now + (long) Math.max(0, knight().reflexCooldownSeconds) * 20L);
        enter(player, want, true);
    }

    // ---- the combat rules (gated on an active form) ----

    /**
     * Resolves incoming damage against the victim's worn form (Reflex, Flash-Change invulnerability, Clear-Heart counter, Adamantine barrier,
     * empress immunities, incoming multiplier), then scales it by the attacker's form and Flash-Change bonus.
     */
    public static void onIncoming(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        if (event.getEntity() instanceof ServerPlayer player && player.hasData(RequipStorage.FORM_STATE.get())) {
            CompoundTag tag = state(player);
            long now = player.level().getGameTime();

            // Reflex runs first so the hit that triggers it is already met by the new form.
            reflex(player, source, tag, now);

            // Flash-change invulnerability: blocks everything that doesn't bypass invulnerability.
            if (now < tag.getLong(INVULNERABLE_UNTIL) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                event.setCanceled(true);
                return;
            }

            // Active is re-read here because reflex above may just have changed it.
            RequipForm form = RequipForm.of(tag.getInt(ACTIVE) - 1);
            if (form != null) {
                Entity attacker = source.getEntity();
                // Clear Heart's counter: cancels the hit and strikes back at a living attacker.
                if (form == RequipForm.CLEAR_HEART && now < tag.getLong(COUNTER_UNTIL) && attacker instanceof LivingEntity living && living != player) {
                    // The counter is single use: it is cleared before striking back.
                    tag.remove(COUNTER_UNTIL);
                    event.setCanceled(true);
                    RequipArts.counter(player, living);
                    return;
                }
                // Adamantine barrier: blocks frontal hits, at the cost of durability.
                if (form == RequipForm.ADAMANTINE && now < tag.getLong(BARRIER_UNTIL) && RequipForms.frontal(player, source)) {
                    event.setCanceled(true);
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 0.8F);
                    // The pre-multiplier amount wears the form even though the hit is cancelled.
                    // onDamaged will not see this hit, so this is its only wear, and it can
                    // shatter the form.
                    RequipForms.wear(player, form, event.getAmount());
                    return;
                }
                if (form == RequipForm.FLAME_EMPRESS && RequipForms.isFire(source)
                        || form == RequipForm.LIGHTNING_EMPRESS && RequipForms.isLightning(source)) {
                    // The empress forms are immune to their own element.
                    event.setCanceled(true);
                    return;
                }
                // Example: a factor of 0.8 turns 10 damage into 8. Negative config values are
                // clamped to 0 rather than healing.
                event.setAmount(event.getAmount() * Math.max(0.0F, form.cfg().incomingDamage));
            }
        }
        // The attacker's form scales outgoing damage.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != event.getEntity()
                && attacker.hasData(RequipStorage.FORM_STATE.get())) {
            CompoundTag tag = state(attacker);
            long now = attacker.level().getGameTime();
            float mult = 1.0F;
            RequipForm af = RequipForm.of(tag.getInt(ACTIVE) - 1);
            if (af != null) {
                mult *= af.cfg().outgoingDamage;
                // Purgatory: outgoing damage scales with the missing-health fraction (×1..2).
                if (af == RequipForm.PURGATORY) {
                    // Example: 5 of 20 health gives 0.75 missing and a multiplier of 1.75. The
                    // floor of 1 guards the division, and the clamp to 0 covers health above max.
                    float missing = 1.0F - attacker.getHealth() / Math.max(1.0F, attacker.getMaxHealth());
                    mult *= 1.0F + Math.max(0.0F, missing);
                }
            }
            // The bonus is one-shot: the first qualifying hit after a Flash change spends it,
            // whatever its size.
            if (now < tag.getLong(BONUS_UNTIL)) {
                mult *= Math.max(0.0F, knight().flashBonus);
                tag.remove(BONUS_UNTIL);
                // The Flash-Change bonus is spent on this hit.
                attacker.level().playSound(null, event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(), SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS, 1.0F, 1.3F);
            }
            // Both the victim's incoming and the attacker's outgoing multipliers are plain
            // factors, so their order does not change the result.
            event.setAmount(event.getAmount() * mult);
        }
    }

    /** Damage that actually landed wears the worn form. */
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && player.hasData(RequipStorage.FORM_STATE.get())
                && event.getNewDamage() > 0.0F) {
            RequipForm form = RequipForm.of(state(player).getInt(ACTIVE) - 1);
            // Dead players take no wear; death dismisses the form separately.
            if (form != null && player.isAlive()) {
                wear(player, form, event.getNewDamage());
            }
        }
    }

    /** Heaven's Wheel multiplies the caster's blade count. */
    public static double mapBladeCount(LivingEntity caster, double count) {
        // Bonuses below 1 are raised to 1, so the form never reduces the blade count.
        return active(caster) == RequipForm.HEAVENS_WHEEL ? count * Math.max(1.0D, knight().wheelFormBladeBonus) : count;
    }
}
