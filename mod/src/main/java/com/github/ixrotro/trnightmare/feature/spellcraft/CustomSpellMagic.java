package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;
import com.github.ixrotro.trnightmare.util.StardustHelper;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One empty spell slot, or a real spell. Names, descriptions and icons read the local player's
 * synced design; the server uses the design on the skill instance for casting.
 * <p>
 * The spell lives on the instance's {@link #TAG_DESIGN design tag}. A blank slot simply
 * has no design there, so it casts nothing until you write one.
 */
public class CustomSpellMagic extends Magic {

    /**
     * Holds the whole spell; its absence is what makes a slot blank, and design() returns null for
     * it.
     */
    public static final String TAG_DESIGN = "spellcraft_design";
    /** Hard ceiling on a held spell's channel, so nothing can be held forever. */
    public static final int CHANNEL_MAX = 160;
    /** Power of a held pulse, as a fraction of a full cast. */
    public static final float CHANNEL_POWER = 0.45f;
    /** Magicule drawn per held pulse, as a fraction of a full cast's cost. */
    public static final float CHANNEL_COST = 0.3f;
    /** Scale of the base {@link MagicCircle}, small enough to stay out of sight. */
    private static final float HIDDEN_CIRCLE = 0.01f;
    /** Pulses held so far, so the mastery hook fires once, not per pulse. */
    private static final String TAG_CHANNEL = "spellcraft_channel";
    private static final ResourceLocation BLANK_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/ultimate/grimoire.png");

    private final SpellFamily family;
    private final int slot;

    public CustomSpellMagic(SpellFamily family, int slot) {
        super(family.type());
        this.family = family;
        this.slot = slot;
    }

    public SpellFamily family() { return family; }

    public int slot() { return slot; }

    /** The design on this skill instance, or {@code null} while the slot is still blank. */
    public static @Nullable SpellDesign design(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // getOrCreateTag can add an empty tag to a blank instance, but a blank slot still reads
        // back as null.
        return tag.contains(TAG_DESIGN) ? SpellDesign.load(tag.getCompound(TAG_DESIGN)) : null;
    }

    /**
     * This skill's design on the LOCAL player, from the synced grimoire. Everything that reads a
     * spell's name or its numbers on the client reads this. {@code null} with no design.
     */
    private @Nullable SpellDesign localDesign() {
        CompoundTag tag = SpellcraftHooks.localDesign(this);
        return tag == null || tag.isEmpty() ? null : SpellDesign.load(tag);
    }

    @Override
    public MutableComponent getName() {
        CompoundTag synced = SpellcraftHooks.localDesign(this);
        // A blank name counts as unwritten even when a design is synced. The slot shows 1-based,
        // so slot 0 reads as 1.
        if (synced == null || synced.getString("name").isBlank()) {
            return Component.translatable("trnightmare.spellcraft.unwritten",
                    Component.translatable("trnightmare.spellcraft.family." + family.id()), slot + 1);
        }
        return Component.literal((synced.getBoolean("awakened") ? "✦ " : "") + synced.getString("name"));
    }

    /** Awakened spells wear a distinct colour, so a satchel reads at a glance. */
    @Override
    public MutableComponent getColoredName() {
        CompoundTag synced = SpellcraftHooks.localDesign(this);
        return getName().withStyle(synced != null && synced.getBoolean("awakened") ? ChatFormatting.GOLD
                : ChatFormatting.WHITE);
    }

    @Override
    public MutableComponent getSkillDescription() {
        SpellDesign local = localDesign();
        if (local == null) {
            return Component.translatable("trnightmare.spellcraft.unwritten.desc");
        }
        MutableComponent core = local.description.isBlank()
                ? describe(local)
                : Component.literal(local.description).append("\n").append(describe(local));
        return core.append("\n").append(SpellProficiency.describe(SpellcraftHooks.localData(), local));
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        CompoundTag synced = SpellcraftHooks.localDesign(this);
        if (synced == null || synced.isEmpty()) {
            return BLANK_ICON;
        }
        // A glyph icon wins over the element icon. An unknown or missing element id falls back to
        // the Flame icon.
        ResourceLocation glyph = SpellcraftHooks.glyphIcon(synced);
        return glyph != null ? glyph
                : SpellElement.byId(synced.getString("element"), SpellElement.FLAME).icon();
    }

    /**
     * Why a design can't be cast by {@code entity}, or {@code null} when it can.
     */
    public static @Nullable Component blocked(SpellDesign design, LivingEntity entity) {
        // Checks run in a fixed order: school requirement, then attunement (only for ATTUNED
        // elements), then the compiler. Only the first failure is reported.
        if (!design.school.meetsRequirement(entity, design.element)) {
            return Component.translatable(design.school.requirementKey());
        }
        if (design.element.access() == SpellElement.Access.ATTUNED
                && !design.element.attuned(entity)) {
            return Component.translatable(design.element.attunementKey());
        }
        Component invalid = SpellCompiler.validate(design, data(entity), entity);
        return invalid == null ? null : Component.translatable("trnightmare.spellcraft.unbound", invalid);
    }

    /**
     * The player's grimoire, from the server copy on the server and the synced local copy on the
     * client, or an empty one for anyone else on the client.
     */
    public static SpellcraftData data(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            // On the client only the local player has a synced grimoire. Any other entity gets a
            // fresh empty one, so checks against it see no progress.
            SpellcraftData synced = entity instanceof Player player && player.isLocalPlayer()
                    ? SpellcraftHooks.localData()
                    : null;
            return synced != null ? synced : new SpellcraftData();
        }
        return SpellcraftData.get(entity);
    }

    /** The spell's working read out as a line, for the skill list. */
    public static MutableComponent describe(SpellDesign design) {
        CompiledSpell spell = SpellCompiler.compile(design, false);
        List<String> mods = new ArrayList<>();
        for (SpellModifier mod : design.resolvedModifiers()) {
            mods.add(SpellOptions.display(mod, design).getString());
        }
        // Utility spells show raw power; the others show the damage it amounts to.
        String power = design.type == SpellType.UTILITY
                ? String.format("%.1f", spell.power)
                : String.format("%,d", Math.round(SpellDamageCap.shown(design, spell)));
        return Component.translatable("trnightmare.spellcraft.skill_description",
                Component.translatable(design.school.key()),
                Component.translatable(design.element.key()),
                Component.translatable(design.type.key()),
                Component.translatable(design.formKey()),
                Component.translatable("trnightmare.spellcraft.level." + design.level),
                Component.translatable(spell.chantKey()),
                String.format("%.1f", spell.chantSeconds),
                String.format("%,d", Math.round(spell.cost)),
                spell.cooldownSeconds(),
                Component.translatable(design.type.powerKey()),
                power,
                mods.isEmpty() ? Component.translatable("trnightmare.spellcraft.none")
                        : Component.literal(String.join(", ", mods)));
    }

    @Override
    public int getMaxMastery() {
        // Kept at one or more, so a zero or negative config can't give a spell no mastery range.
        return Math.max(1, NightmareSpellcraftConfig.get().castsToMaster);
    }

    /** Base fallback: the chant's value is computed from the spell in {@link #getCastingTime}. */
    public int getDefaultCastTime() {
        // 20 ticks is one second.
        return 20;
    }

    /** Always wind up. */
    @Override
    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    /** The live spell for this skill, or {@code null} while the slot is blank. */
    private static @Nullable CompiledSpell compiled(ManasSkillInstance instance, LivingEntity entity) {
        SpellDesign design = design(instance);
        return design == null ? null : compile(design, instance, entity);
    }

    private static CompiledSpell compile(SpellDesign design, ManasSkillInstance instance,
            LivingEntity entity) {
        SpellcraftData data = data(entity);
        CompiledSpell spell = SpellProgression.compile(
                design, instance.getMastery(), instance.isMastered(entity), data, entity);
        SpellProficiency.apply(spell, SpellProficiency.tier(data, design));
        // The spell you chose to carry hits harder and costs less to cast.
        if (signature(instance, data)) {
            NightmareSpellcraftConfig cfg = NightmareSpellcraftConfig.get();
            // Both config values are clamped. For example, signaturePower 0.2 gives power ×1.2 and
            // signatureCost 0.25 gives cost ×0.75. A signatureCost above 1 makes the cost zero,
            // never negative, and a negative signaturePower adds nothing.
            spell.power *= 1f + (float) Math.max(0, cfg.signaturePower);
            spell.cost *= Math.max(0, 1.0 - cfg.signatureCost);
        }
        return spell;
    }

    /** Whether this instance is the player's signature spell. */
    private static boolean signature(ManasSkillInstance instance, SpellcraftData data) {
        // An empty signature matches nothing, and neither does a skill without a registry name.
        return !data.signature.isEmpty()
                && instance.getSkill().getRegistryName() != null
                && data.signature.equals(instance.getSkill().getRegistryName().toString());
    }

    /** The compiled spell's chant length, or 20 ticks while the slot is blank. */
    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        CompiledSpell spell = compiled(instance, entity);
        // A blank slot still winds up for one second.
        return spell == null ? 20 : spell.chantTicks();
    }

    /**
     * Mode doesn't change the chant length.
     */
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return getCastingTime(instance, entity);
    }

    /** The spell's magicule cost. Zero for a spell that draws Stardust instead. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        CompiledSpell spell = compiled(instance, entity);
        // A Stardust spell reports no magicule cost. Its price is checked in Stardust when it is
        // released.
        if (spell == null || paysStardust(design(instance))) {
            return 0;
        }
        return spell.cost;
    }

    /**
     * Whether this spell draws Stardust instead of magicules: Star spells outside the Devil Slayer
     * school.
     */
    public static boolean paysStardust(@Nullable SpellDesign design) {
        return design != null && design.element == SpellElement.STAR
                && design.school != SpellSchool.DEVIL_SLAYER;
    }

    /**
     * Stardust a spell costs in place of its magicule cost, for {@code share} of a full cast,
     * never less than one.
     */
    private static int stardustFor(CompiledSpell spell, double share) {
        // The rate is kept at one or more, and the result is rounded up to at least 1. For
        // example, cost 250 at share 0.3 and 100 per Stardust gives 0.75, so 1. Cost 1000 at share
        // 1.0 and 300 per Stardust gives 3.33, so 4.
        double per = Math.max(1.0, NightmareSpellcraftConfig.get().magiculesPerStardust);
        return Math.max(1, (int) Math.ceil(spell.cost * share / per));
    }

    /**
     * The cast-time HUD: progress while chanting, then a ready notice.
     */
    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, Player entity, int heldTicks, int mode,
            int castTime) {
        // The bar updates every fourth tick, plus the exact tick the chant completes, so the ready
        // notice never lands between updates.
        if (heldTicks % 4 != 0 && heldTicks != castTime) {
            return;
        }
        SpellDesign design = design(instance);
        String name = design == null ? "" : design.name;
        if (heldTicks < castTime) {
            // Ticks are divided by 20 to show seconds.
            String max = SkillUtils.ROUND_DOUBLE.format(castTime / 20.0F);
            String cur = SkillUtils.ROUND_DOUBLE.format(heldTicks / 20.0F);
            entity.displayClientMessage(Component.translatable("tensura.magic.cast_time.max", cur, max)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.LIGHT_PURPLE)), true);
        } else {
            entity.displayClientMessage(Component.translatable("trnightmare.spellcraft.ready", name)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Cooldown is checked on every held tick, not only the first.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // Blocked before any state is set.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }
        // On the client the hold simply continues. Everything below runs on the server only.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        SpellDesign design = design(instance);
        if (design == null) {
            fail(entity, Component.translatable("trnightmare.spellcraft.unwritten.desc"));
            return false;
        }
        if (heldTicks == 0) {
            // A previous hold may have ended without its release firing, and that must not
            // carry over into this one.
            instance.getOrCreateTag().remove(TAG_CHANNEL);
            // Failing here stops the chant before it starts.
            Component reason = blocked(design, entity);
            if (reason != null) {
                fail(entity, reason);
                return false;
            }
        }
        // A sustained spell already standing is left alone here; the release drops it.
        if (design.spellcraftShape && design.technique != null && design.technique.sustained()
                && SpellSustain.active(entity, design.technique, instance)) {
            return true;
        }
        CompiledSpell spell = compile(design, instance, entity);
        int chant = spell.chantTicks();

        // Pulses fire on the tick the chant completes and then every channel ticks. For example,
        // with chant 40 and channel 10 they fire at 40, 50, 60 and so on. A channel of zero never
        // pulses.
        if (spell.channel > 0 && heldTicks >= chant && (heldTicks - chant) % spell.channel == 0) {
            // A cone-shaped breath takes its hold length and drain from the Vanity form settings.
            boolean breath = design.spellcraftShape && design.technique == SpellTechnique.CONE;
            // With CHANNEL_MAX 160 and chant 40, the pulse at tick 200 still fires (160 is not
            // over 160), and the one at 210 ends the channel. The limit is only checked on pulse
            // ticks.
            int channelMax = breath
                    ? VanityConfig.get().forms.coneMaxTicks
                    : CHANNEL_MAX;
            float channelCost = breath
                    ? (float) VanityConfig.get().forms.coneDrainRatio
                    : CHANNEL_COST;
            // Energy is checked for one pulse's share, not a full cast. A Stardust spell converts
            // that share through stardustFor.
            boolean starved = paysStardust(design)
                    ? StardustHelper.isOutOfStardust(
                            entity, stardustFor(spell, channelCost))
                    : EnergyHelper.isOutOfEnergy(entity, instance, mode, channelCost);
            if (heldTicks - chant > channelMax || starved) {
                // Running dry or overrunning ends the channel with a full cooldown, and onHeld
                // returns false to stop the hold.
                endChannel(instance, entity, mode, spell);
                return false;
            }
            CompiledSpell pulse = spell.copy();
            pulse.power *= spell.channelPower;
            CompoundTag tag = instance.getOrCreateTag();
            // Mastery from holding resolves exactly once, on the first pulse that lands.
            SpellContext.Credit credit = new SpellContext.Credit();
            // The channel counter is zero only before the first pulse of this hold, because it is
            // cleared at tick 0.
            credit.mastery = tag.getInt(TAG_CHANNEL) == 0;
            if (credit.mastery) {
                SpellProficiency.credit(entity, design, signature(instance, data(entity)));
            }
            SpellContext ctx = new SpellContext(level, entity, instance, mode, design, pulse, this, credit);
            SpellExecutor.cast(ctx);
            SpellExecutor.playCast(ctx, 0.5f);
            entity.swing(InteractionHand.MAIN_HAND, true);
            // Count the pulse, so the release ends the channel and mastery is credited once.
            tag.putInt(TAG_CHANNEL, tag.getInt(TAG_CHANNEL) + 1);
        }

        // Near-invisible base circle, tinted to the element.
        Vec3 circleOffset = new Vec3(0.0, entity.getBbHeight() * 3f / 4f - entity.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(HIDDEN_CIRCLE, 25, design.element.circle(), entity,
                instance.getOrCreateTag(), 0.5f, circleOffset, instance, mode,
                Pair.of(0.0, spell.cost));
        if (heldTicks % 4 == 0) {
            // An always-visible sigil tinted to the element, growing with the chant's progress.
            float progress = chant <= 0 ? 1f : Math.min(1f, (float) heldTicks / chant);
            SpellcraftFxPayload.send(level,
                    entity.position(), new SpellcraftFxPayload(0,
                            entity.getId(), Vec3.ZERO, Vec3.ZERO,
                            progress, 6, design.lookTag(), entity.getId()));
        }
        // Our own cast-time text on the action bar.
        if (entity instanceof Player player) {
            applyCastingVisual(instance, player, heldTicks, mode, chant);
        }

        // Once the chant is done, hold the spell open for a unison and show how many are waiting.
        if (heldTicks >= chant) {
            // This runs every tick after the chant, so the spell stays open to joiners for as long
            // as it is held.
            SpellUnison.chanting(level, entity, instance, mode, design, spell);
            if (heldTicks % 4 == 0 && entity instanceof Player unisonPlayer) {
                int waiting = SpellUnison.waiting(level, entity);
                if (waiting > 0) {
                    unisonPlayer.displayClientMessage(
                            Component.translatable("trnightmare.spellcraft.unison.ready", design.name, waiting)
                                    .withStyle(ChatFormatting.GOLD), true);
                }
            }
        }
        return true;
    }

    /**
     * Fires once the hold ends. A standing sustained spell is dropped and a held channel ends;
     * otherwise the spell is compiled again and cast, provided the chant was finished and nothing
     * blocks it.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTime, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // This runs before the blank-slot check, so a release always clears any unison state.
        SpellUnison.stop(entity); // the chant ends with the release, cast or no cast
        SpellDesign design = design(instance);
        if (design == null) {
            return;
        }
        // A sustained spell that is already standing is dropped by the release.
        boolean sustained = design.spellcraftShape && design.technique != null
                && design.technique.sustained();
        if (sustained && SpellSustain.active(
                entity, design.technique, instance)) {
            SpellSustain.stop(entity, design.technique, true);
            return;
        }
        CompiledSpell spell = compile(design, instance, entity);

        // A release after at least one pulse only ends the channel. No full cast follows.
        if (instance.getOrCreateTag().getInt(TAG_CHANNEL) > 0) {
            endChannel(instance, entity, mode, spell);
            return;
        }
        // A release before the chant was finished is not an attempt to cast at all.
        if (heldTime < spell.chantTicks()) {
            return;
        }
        // Cooldown is checked only once the chant has finished, so an early release never shows a
        // failure.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return;
        }
        Component reason = blocked(design, entity);
        if (reason != null) {
            fail(entity, reason);
            return;
        }
        // The energy check runs on the held spell's own mode.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        if (paysStardust(design) && StardustHelper.isOutOfStardust(entity,
                stardustFor(spell, 1.0))) {
            return;
        }

        // Sustained spells get no cooldown here.
        if (!sustained) {
            // The cooldown and swing come before the backfire roll, so a backfire still costs the
            // cooldown.
            instance.setCoolDown(spell.cooldownSeconds(), mode);
        }
        entity.swing(InteractionHand.MAIN_HAND, true);

        // A reckless spell may turn on its caster.
        if (level.getRandom().nextDouble() < SpellProgression.backfireChance(spell)) {
            // A backfire replaces the cast: there are no unison, effects or proficiency credit.
            backfire(level, entity, spell);
            return;
        }

        // Casters joining in unison add to the spell.
        SpellUnison.gather(level, entity, design, spell);
        SpellContext ctx = new SpellContext(level, entity, instance, mode, design, spell, this);
        SpellExecutor.cast(ctx);
        SpellExecutor.playCast(ctx, 1.0f);
        // Casting earns proficiency, and a signature spell is announced.
        SpellProficiency.credit(entity, design, signature(instance, data(entity)));
        if (signature(instance, data(entity))) {
            SpellcraftService.announceSignature(level, entity, design);
        }

    }

    /**
     * The cost of reaching for too much, paid in the caster's own body: damage capped at a
     * share of max health, plus a short slowdown and weakness.
     */
    private static void backfire(ServerLevel level, LivingEntity entity, CompiledSpell spell) {
        // Power scales the damage, with a floor of 2 and a cap of 30% of max health. For example,
        // power 500 on 20 max health gives min(6, 50) = 6, and power 10 gives min(6, 2) = 2.
        float hurt = Math.min(entity.getMaxHealth() * 0.3f, Math.max(2f, spell.power * 0.1f));
        entity.hurt(level.damageSources().magic(), hurt);
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(),
                TensuraSkill.ABILITY_SOUND, 0.6f, 1.6f);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.backfire")
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
    }

    /** Ends a held channel, if one is running, and starts the spell's cooldown. */
    private static void endChannel(ManasSkillInstance instance, LivingEntity entity, int mode,
                                   CompiledSpell spell) {
        CompoundTag tag = instance.getOrCreateTag();
        // This does nothing when no pulse fired, so no cooldown is set without one.
        if (tag.getInt(TAG_CHANNEL) <= 0) {
            return;
        }
        tag.remove(TAG_CHANNEL);
        // Full cooldown even when cut short: a held pulse already fired.
        instance.setCoolDown(spell.cooldownSeconds(), mode);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        SpellDesign design = design(instance);
        if (design != null) {
            SpellcraftService.onSpellMastered(entity, instance, design);
        }
    }

    private static void fail(LivingEntity entity, Component reason) {
        if (entity instanceof Player player) {
            // The message is copied before styling, so the caller's component keeps its own style.
            player.displayClientMessage(reason.copy().withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
    }
}
