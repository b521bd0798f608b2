/*
 * Implements an ultimate skill that a Demon Prince player obtains by evolving a mastered Coffin of
 * Darkness and paying configured essence costs. Once held, it runs two modes. Mode 1 stores damage
 * taken as "Revenge" points in the instance tag and fires them back as an echo projectile on
 * press. Mode 2 adds held attribute modifiers whose presence arms a counter that returns
 * projectile hits and reflects projectiles, then starts a cooldown and strips those modifiers.
 * Toggling on adds thought acceleration, resistance and soul-scaled "faith" attribute bonuses, and
 * while toggled, contact hits inflict a burning effect.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.main.uniques.HeavenlyKingSkill;
import com.github.ixrotro.trnightmare.main.uniques.PuritySkill;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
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
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.TensuraProjectile;
import com.github.manasmods.tensura.entity.magic.skill.ReflectorEchoProjectile;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

public class MeliodasSkill extends Skill
{
    /**
     * UUID string shared by every held modifier the constructor registers; hasFullCounter looks
     * for this same UUID, so the string must stay identical in all three places.
     */
    protected static final String COUNTER = "d621dabb-6d0d-44d0-a343-d369878980ba";

    /**
     * Formats values to at most one decimal digit for the action-bar messages, e.g. 12.34 becomes
     * "12.3".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * One UUID is used for all four faith modifiers. This works because each attribute instance
     * keeps its own modifier map, and it is also the key that addModifier checks and
     * removeModifier deletes by.
     */
    private static final UUID FAITHSOULS = UUID.fromString("2c915a90-bb0e-11ee-a56c-0242ac120002");
    boolean isMeliBoosted = false;
    /**
     * Held on this skill object rather than per player, so once any player evolves the skill,
     * later learners with a different UUID take the rejection branch in onLearnSkill.
     */
    private UUID skillOwner = null; // Track the original owner of the skill
    /**
     * Also per skill object: after the first rejection message, later rejected learners receive no
     * message.
     */
    private boolean messageSent = false; // Track if the message has already been sent

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/meliodas.png");
    }

    @Override
    public double getObtainingEpCost() {
        // EP cost is 10,000,000.
        return 10000000;
    }

    /**
     * Returns true only when the ULTIMATED_SKILLS gamerule is on and the player already holds
     * Coffin of Darkness in a mastered state. The newEP argument is not consulted.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        Level level = entity.m_9236_();
        if (!level.m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false; // Disable ultimate skills if the gamerule is turned off
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill coffinSkill = UniqueSkills.COFFIN_OF_DARKNESS.get();
        return storage.getSkill(coffinSkill)
                .map(instance -> instance.isMastered((LivingEntity) entity))
                .orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary copies and non-player entities skip the whole evolution
        // flow.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            ResourceLocation playerRace = getPlayerRace(player);

            // Restrict to players with the Demon Prince race
            if (!playerRace.equals(new ResourceLocation("trnightmare", "demon_prince"))) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                return;
            }

            Skill coffinSkill = (Skill) UniqueSkills.COFFIN_OF_DARKNESS.get();

            // Restrict skill ownership and forget Coffin of Darkness for new players
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                storage.getSkill(coffinSkill).ifPresent(storage::forgetSkill);

                TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                    ITensuraPlayerCapability cap = capability;
                    cap.setBaseMagicule(cap.getBaseMagicule() + 1e7, player);

                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });

                if (!messageSent) { // Send message only if it hasn't been sent already
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    messageSent = true; // Mark the message as sent
                }
                return;
            }

            // Check if Coffin of Darkness is mastered
            if (!SkillUtils.isSkillMastered(player, coffinSkill)) {
                return;
            }
            // Get essence counts
            int demonEssence = 0;
            int soulEssence = 0;
            // Essence counts come from a per-item player statistic. The server and client players
            // read it through different stat holders, and any other Player subtype keeps both
            // counts at 0.
            if (player instanceof ServerPlayer serverPlayer) {
                demonEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
                soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            } else if (player instanceof LocalPlayer localPlayer) {
                demonEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
                soulEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            }

            int demonCost = NightmareUltimateConfig.INSTANCE.MeliodasDemonCost.get();
            int soulCost = NightmareUltimateConfig.INSTANCE.MeliodasSoulCost.get();

            boolean hasEnoughDemon = demonEssence >= demonCost;
            boolean hasEnoughSoul = soulEssence >= soulCost;

            boolean evolvedSuccessfully = false;

            if (hasEnoughDemon && hasEnoughSoul) {
                List<TensuraSkill> requiredSkills = List.of(coffinSkill);
                // The essence check comes first and the helper is asked second, so with too little
                // essence no message is sent at all.
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);
                    if (player instanceof ServerPlayer serverPlayer) {
                        // Deducts by awarding a negative stat amount. Since both counts already
                        // passed the cost check, max(-have, -cost) is always -cost; for example,
                        // having 12 with a cost of 10 awards -10, leaving 2. Only the server
                        // player is charged.
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()), Math.max(-demonEssence, -demonCost));
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                    }
                } else {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
                }
            }

            // On success the consumed Coffin of Darkness is forgotten and this player becomes
            // skillOwner, which turns on the rejection branch above for anyone else.
            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();

                storage.getSkill(coffinSkill).ifPresent(storage::forgetSkill);

                player.m_5661_(Component.m_237110_("trnightmare.skill.upgrade_success", coffinSkill.getName(), currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);
                skillOwner = player.m_20148_();
            }
        }
    }
    private ResourceLocation getPlayerRace(Player player) {
        // The race is read from the race capability. Any other race, including none, maps to
        // royal_demon and fails the race check above.
        Race race = TensuraPlayerCapability.getRace(player);
        if (race != null && race.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_PRINCE))) {
            return new ResourceLocation("trnightmare", "demon_prince");
        }
        return new ResourceLocation("trnightmare", "royal_demon"); // Default to Royal Demon
    }

    /**
     * Each held modifier uses MULTIPLY_TOTAL with amount -1.0, which scales the attribute by (1 +
     * -1) = 0 while held. getAttributeModifierAmplifier turns the amount to 0 once mastered, so
     * mastered users keep their values.
     */
    public MeliodasSkill() {
        super(Skill.SkillType.ULTIMATE);
        this.addHeldAttributeModifier(Attributes.f_22279_, "d621dabb-6d0d-44d0-a343-d369878980ba", (double)-1.0F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier(Attributes.f_22281_, "d621dabb-6d0d-44d0-a343-d369878980ba", (double)-1.0F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier(Attributes.f_22283_, "d621dabb-6d0d-44d0-a343-d369878980ba", (double)-1.0F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier(Attributes.f_22288_, "d621dabb-6d0d-44d0-a343-d369878980ba", (double)-1.0F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier(ForgeMod.REACH_DISTANCE.get(), "d621dabb-6d0d-44d0-a343-d369878980ba", (double)-1.0F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.addHeldAttributeModifier(ForgeMod.SWIM_SPEED.get(), "d621dabb-6d0d-44d0-a343-d369878980ba", (double)-1.0F, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e)
    {
        // Only while toggled: fire, dark or spiritual damage dealt is multiplied tenfold, so a
        // 12-point hit becomes 120.
        if(instance.isToggled() && (DamageSourceHelper.isFireDamage(e.getSource()) || DamageSourceHelper.isDarkDamage(e.getSource()) || DamageSourceHelper.isSpiritual(e.getSource()))){
            e.setAmount(e.getAmount() * 10);
        }
    }
    /**
     * Toggling is allowed only for the ten demon-line races listed. A null race or any other race
     * returns false.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living)
    {
        Race playerRace = TensuraPlayerCapability.getRace(living);
        if (playerRace != null && (playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LOWER_CLASS_DEMON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.MID_CLASS_DEMON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HIGH_CLASS_DEMON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ROYAL_DEMON)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_PRINCE)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KNIGHT)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.KNIGHT_BLACK)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TEN_COMMANDMENT)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.HELL_RIZER)) ||
                playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DEMON_KING))))
        {
            living.m_9236_();
            return true;
        }

        return false;
    }
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Turns on thought acceleration using the HeavenlyKingSkill acceleration value and
        // refreshes resistance, then adds the faith bonuses. Those bonuses are sized from the soul
        // count at this moment.
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
        isMeliBoosted = true;
        PuritySkill.applyOrRefreshResistance(instance, entity);
        ((MeliodasSkill) instance.getSkill()).applyFaithModifiers(entity);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling off strips the thought acceleration and faith bonuses added on toggle-on. The
        // resistance refreshed on toggle-on is not touched here.
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, false);
        // Removes a single vanilla effect along with the acceleration and faith bonuses.
        entity.m_21195_(MobEffects.f_19606_);
        ((MeliodasSkill) instance.getSkill()).removeFaithModifiers(entity);
    }

    public int modes() {
        // Mode 1 is revenge (echo) and mode 2 is counter, matching getModeName.
        return 2;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Alternates 1 and 2 regardless of direction. Any mode other than 1, including an invalid
        // one, moves to 1.
        return instance.getMode() == 1 ? 2 : 1;
    }

    public Component getModeName(int mode) {
        MutableComponent modeName;
        switch (mode) {
            case 1 -> modeName = Component.m_237115_("trnightmare.skill.mode.meliodas.revenge");
            case 2 -> modeName = Component.m_237115_("trnightmare.skill.mode.meliodas.counter");
            // Unknown modes get an empty name.
            default -> modeName = Component.m_237119_();
        }

        return modeName;
    }

    /**
     * True while the held modifier with the COUNTER UUID sits on the first held attribute. That
     * holds only in mode 2, off cooldown and while held, which ties both counter paths to holding
     * the skill. An entity lacking the attribute reports false.
     */
    public static boolean hasFullCounter(LivingEntity entity) {
        AttributeInstance attributeInstance = entity.m_21051_(Attributes.f_22279_);
        if (attributeInstance != null) {
            AttributeModifier counterModifier = attributeInstance.m_22111_(UUID.fromString("d621dabb-6d0d-44d0-a343-d369878980ba"));
            return counterModifier != null;
        } else {
            return false;
        }
    }
    /**
     * Counter for projectile damage. Physical attacks, damage flagged by its own source check and
     * Tensura sources that fully ignore barriers are all excluded.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent e) {
        LivingEntity entity = e.getEntity();
        if (!instance.onCoolDown() && hasFullCounter(entity)) {
            DamageSource damageSource = e.getSource();
            if (!(damageSource.m_7640_() instanceof Projectile)) {
                return;
            }

            if (DamageSourceHelper.isPhysicalAttack(damageSource)) return;

            if (damageSource.m_19378_()) return;

            if(damageSource instanceof TensuraDamageSource source && source.getIgnoreBarrier() >= 1.0F){
                return;
            }

            Entity sourceEntity = damageSource.m_7639_();
            if (sourceEntity != null) {
                // A field on the attacker is set to 0 just before it is hurt.
                sourceEntity.f_19802_ = 0;
                // Returns 2.5 times the incoming amount as a Tensura damage source credited to the
                // defender; for example, 8 damage sends 20 back.
                sourceEntity.m_6469_(DamageSourceHelper.turnTensura(damageSource, entity), (float) ((double)e.getAmount() * 2.5));
            }

            // Cancelling nullifies the hit on the defender. The 5-tick cooldown and removal of
            // held modifiers make hasFullCounter false, so the next counter requires a fresh hold
            // after the cooldown.
            e.setCanceled(true);
            instance.setCoolDown(5);
            this.removeHeldAttributeModifiers(instance, entity);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticles.YELLOW_LIGHTNING_SPARK.get());
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.YELLOW_LIGHTNING_SPARK.get(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08, 0.08, 0.08, 0.5, true);
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

    }

    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity, AttributeModifier modifier) {
        // Gives 0 once mastered and the modifier's own amount otherwise, e.g. -1.0 unmastered,
        // which zeroes the attribute.
        return modifier.m_22218_() * (instance.isMastered(entity) ? 0 : 1);
    }

    @Override
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity) {
        // Held modifiers are not added in revenge mode or during cooldown, which keeps
        // hasFullCounter false in both cases.
        if (instance.getMode() != 1 && !instance.onCoolDown()) {
            super.addHeldAttributeModifiers(instance, entity);
        }

    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Returning false in revenge mode or during cooldown stops the hold. In counter mode a
        // player's abilities flag is cleared and the change is sent before the hold continues.
        if (instance.getMode() == 1) {
            return false;
        } else if (instance.onCoolDown()) {
            return false;
        } else {
            if (entity instanceof Player player) {
                if (player.m_150110_().f_35935_) {
                    player.m_150110_().f_35935_ = false;
                    player.m_6885_();
                }
            }

            return true;
        }
    }


    /**
     * Every damage taken adds to the stored Revenge points in any mode, clamped to echoCap. For
     * example, 9,900 stored plus 300 damage with a cap of 10,000 stores 10,000.
     */
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent e) {
        CompoundTag tag = instance.getOrCreateTag();
        float newEcho = tag.m_128457_("Revenge") + e.getAmount();
        if (newEcho > this.echoCap(e.getEntity())) {
            newEcho = this.echoCap(e.getEntity());
        }

        tag.m_128350_("Revenge", newEcho);
        instance.markDirty();
    }
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Fires only outside counter mode and only when the entity is not crouching, since
        // crouching with scroll adjusts the scale instead.
        if (instance.getMode() != 2) {
            if (!entity.m_6144_()) {
                CompoundTag tag = instance.getOrCreateTag();
                float echoPoints = tag.m_128457_("Revenge");
                if (echoPoints > 0.0F) {
                    this.addMasteryPoint(instance, (LivingEntity)entity);
                    double scale = tag.m_128459_("scale");
                    // An unset scale reads as 0 and is below 0.1, so it becomes 1.0. With 1 point
                    // or fewer, the scale is forced to 1.0 so the last fraction is spent in one
                    // shot.
                    if (scale < 0.1 || echoPoints <= 1.0F) {
                        scale = 1.0;
                    }

                    ReflectorEchoProjectile echo = new ReflectorEchoProjectile(entity.m_9236_(), entity);
                    echo.setSpeed(2.5F);
                    echo.setSize(100.0F);
                    echo.m_20242_(true);
                    // Spends scale times the stored points. For example, 400 points at scale 0.5
                    // spends 200, fires 200 × 5 = 1,000 damage (× 10 once mastered) and leaves 200
                    // stored.
                    float baseDamage = echoPoints * (float)scale;
                    float multiplier = instance.isMastered(entity) ? 10.0F : 5.0F;
                    echo.setDamage(baseDamage * multiplier);
                    echo.setMpCost(this.magiculeCost(entity, instance));
                    echo.setSkill(instance);
                    echo.setVisualSize(0.0F);
                    echo.m_20145_();
                    echo.setPosAndShoot(entity);
                    entity.m_9236_().m_7967_(echo);
                    tag.m_128350_("Revenge", echoPoints - baseDamage);
                    if (entity instanceof Player) {
                        Player player = (Player)entity;
                        player.m_5661_(Component.m_237110_("tensura.skill.reflector.remaining_echo", new Object[]{this.decimalFormat.format((double)(echoPoints - baseDamage))}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
                    }

                    instance.markDirty();
                    entity.m_21011_(InteractionHand.MAIN_HAND, true);
                    entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);
                } else if (entity instanceof Player) {
                    Player player = (Player)entity;
                    player.m_5661_(Component.m_237110_("tensura.skill.reflector.remaining_echo", new Object[]{0}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
                }

            }
        }
    }

    /**
     * The cap is 10,000 plus one point per 1,000 EP. The cast applies before the division, so
     * 2,500,000 EP adds 2,500 for a cap of 12,500.
     */
    public float echoCap(LivingEntity living) {
        int bonus = (int)TensuraEPCapability.getEP(living) / 1000;
        return (float)(10000 + bonus);
    }

    public void onRespawn(ManasSkillInstance instance, PlayerEvent.PlayerRespawnEvent event) {
        // Stored Revenge points are cleared on a normal respawn but kept when the respawn follows
        // leaving the End.
        if (!event.isEndConquered()) {
            instance.getOrCreateTag().m_128350_("Revenge", 0.0F);
            instance.markDirty();
        }

    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta) {
        // Scale is adjusted only in revenge mode while crouching, in steps of 0.1 per scroll unit,
        // wrapping between 0.1 and 1.0.
        if (instance.getMode() == 1 && entity.m_6144_()) {
            CompoundTag tag = instance.getOrCreateTag();
            double newScale = tag.m_128459_("scale") + delta * 0.1;
            // Wraps around. From 1.0, scrolling up gives 1.1, which becomes 0.1; from 0.1,
            // scrolling down gives 0.0, which becomes 1.0. An unset scale of 0 scrolled up gives
            // 0.1, which is kept.
            if (newScale > 1.0) {
                newScale = 0.1;
            } else if (newScale < 0.1) {
                newScale = 1.0;
            }

            // Writes, messages and marks dirty only when the value changed, e.g. not when an unset
            // scale lands on exactly 0.1.
            if (tag.m_128459_("scale") != newScale) {
                tag.m_128347_("scale", newScale);
                if (entity instanceof Player player) {
                    String scalePercent = this.decimalFormat.format(newScale * (double)100.0F);
                    player.m_5661_(Component.m_237110_("tensura.skill.power_scale", new Object[]{scalePercent + "%"}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.DARK_AQUA)), true);
                }

                instance.markDirty();
            }

        }
    }


    /**
     * While toggled, each physical hit or arrow hit puts HELLBLAZED on the target for 200 ticks,
     * at amplifier 1 once mastered and 0 otherwise.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        if (!instance.isToggled()) return;

        // A magicule check on the attacker gates the effect; when it reports out of magicule,
        // nothing is applied.
        if (SkillHelper.outOfMagicule(attacker, 5.0)) return;

        if (!DamageSourceHelper.isPhysicalAttack(event.getSource()) && !(event.getSource().m_7640_() instanceof AbstractArrow)) return;

        LivingEntity target = event.getEntity();
        int level = instance.isMastered(attacker) ? 1 : 0;

        // Players apply the effect through the helper that records them as its source. Other
        // attackers add it directly with particles and icon hidden.
        if (attacker instanceof Player) {
            Player player = (Player)attacker;
            SkillHelper.addEffectWithSource(target, player, (MobEffect) NightmareMobEffects.HELLBLAZED.get(), 200, level);
        }
        else {
            target.m_7292_(new MobEffectInstance((MobEffect)NightmareMobEffects.HELLBLAZED.get(), 200, level, false, false, false));
        }

        attacker.m_9236_().m_6263_((Player)null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.PLASMA_FIRE.get(), 1.0);

        SkillHelper.outOfMagicule(attacker, 5.0);
    }



    /**
     * Runs the same gate as onBeingDamaged, so projectile reflection also needs counter mode held
     * and no cooldown.
     */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent e) {
        if (!instance.onCoolDown() && hasFullCounter(entity)) {
            this.handleProjectileReflect(entity, e, instance);
        }

    }

    public void handleProjectileReflect(LivingEntity entity, ProjectileImpactEvent e, ManasSkillInstance instance) {
        Projectile projectile = e.getProjectile();
        Vec3 location = e.getRayTraceResult().m_82450_();
        // The projectile is moved to the impact point, its velocity is reversed and multiplied by
        // 4, and it is handed to the defender so it flies back at four times its incoming speed.
        projectile.m_146884_(location);
        Vec3 reverse = projectile.m_20184_().m_82548_().m_82490_((double)4.0F);
        projectile.m_20256_(reverse);
        projectile.m_5602_(entity);
        if (projectile instanceof TensuraProjectile) {
            TensuraProjectile tensuraProjectile = (TensuraProjectile)projectile;
            // Only Tensura projectiles have their damage raised: a 10-damage projectile returns as
            // 40, or 80 once mastered.
            float multiplier = instance.isMastered(entity) ? 8.0F : 4.0F;
            tensuraProjectile.setDamage(tensuraProjectile.getDamage() * multiplier);
        }

        // Cancelling the impact lets the redirected projectile keep flying. The cooldown and
        // modifier removal then disarm the counter exactly as in onBeingDamaged.
        e.setCanceled(true);
        instance.setCoolDown(5);
        this.removeHeldAttributeModifiers(instance, entity);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticles.YELLOW_LIGHTNING_SPARK.get());
        TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.YELLOW_LIGHTNING_SPARK.get(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08, 0.08, 0.08, 0.5, true);
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
    /**
     * Cap on the tag counter below; no path here cancels another death once the counter reaches
     * this value.
     */
    private static final int MAX_REVIVES = 6;
    /**
     * NBT key in the instance tag where the death counter is kept; resetTunerUses zeroes it.
     */
    private static final String DEATH_COUNTER = "TunerRevives";

    /**
     * Skips deaths that are already cancelled, non-server players, entities this check rejects,
     * the two Tensura clone entity types and one specific vanilla damage source.
     */
    public void onDeath(ManasSkillInstance instance, LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!isSkillActiveFor(instance, player)) {
            return;
        }
        ResourceLocation id = (ResourceLocation) ForgeRegistries.ENTITY_TYPES.getKey(player.m_6095_());
        if (id != null && (id.toString().equals("tensura:clone_default") || id.toString().equals("tensura:clone_slim"))) {
            return;
        }
        if (event.getSource() == DamageSource.f_19317_) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        int deathCount = tag.m_128451_(DEATH_COUNTER);

        if (deathCount >= MAX_REVIVES) {
            return;
        }
        // The death is cancelled at once, while the restore runs as a task on the server thread.
        // The counter is written immediately below, and the task uses its captured copy of the old
        // count.
        event.setCanceled(true);
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            server.execute(() -> {
                // Restores a quarter of maximum health along with food values and clears effects.
                // The Assault Mode boosts are applied after that clear, so the clear does not
                // remove them.
                player.m_21153_(player.m_21233_() * 0.25f);
                player.m_36324_().m_38705_(20);
                player.m_36324_().m_38717_(5.0f);
                player.m_21219_();
                int newDeathCount = deathCount + 1;
                applyAssaultModeBoosts(player, newDeathCount);
                int revivesLeft = MAX_REVIVES - newDeathCount;
                // The message key ends with the remaining count; for example, the first pass gives
                // newDeathCount 1 and the key "trnightmare.meliodas.revive5".
                player.m_5661_(Component.m_237115_("trnightmare.meliodas.revive" + revivesLeft), true);
                TensuraParticleHelper.addServerParticlesAroundSelf(player, ParticleTypes.f_123767_, 1.0);
                player.f_19853_.m_6263_(
                        null,
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        SoundEvents.f_12513_,
                        SoundSource.PLAYERS,
                        1.0F,
                        1.0F
                );
            });
        }
        tag.m_128405_(DEATH_COUNTER, deathCount + 1);
        instance.markDirty();
    }

    private void applyAssaultModeBoosts(ServerPlayer player, int deathCount) {
        // Potency grows with the count up to 4. Count 1 gives amplifier 0 on all three effects;
        // count 3 gives 2, 2 and 1. Assault Mode lasts 6,000 ticks and the other two last 3,600.
        int amplifier = Math.min(deathCount, 4);
        player.m_7292_(new MobEffectInstance(
                (MobEffect) NightmareMobEffects.ASSAULT_MODE.get(),
                6000,
                amplifier -1
        ));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 3600, amplifier -1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 3600, Math.max(0, amplifier -2)));
    }
    public void resetTunerUses(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.m_128405_(DEATH_COUNTER, 0);
        instance.markDirty();
    }

    private boolean isSkillActiveFor(ManasSkillInstance instance, ServerPlayer player) {
        return false;
    }
    /**
     * Soul points divided by 1,000, so 2,500 points count as 2 souls. Non-players, and players
     * without the capability, count 0.
     */
    public int getSouls(LivingEntity entity) {
        if (entity instanceof Player player) {
            return (Integer) TensuraPlayerCapability.getFrom(player)
                    .map(cap -> cap.getSoulPoints() / 1000)
                    .orElse(0);
        }
        return 0;
    }

    private void applyFaithModifiers(LivingEntity entity) {
        // Each bonus is a flat ADDITION modifier computed from the current soul count.
        double souls = getSouls(entity);
        addModifier(entity, Attributes.f_22281_, "FAITHAttack", getAttack(souls));
        addModifier(entity, Attributes.f_22284_, "FAITHArmor", getArmor(souls));

        addModifier(entity, Attributes.f_22280_, "FAITHSpeed", getSpeed(souls));
        addModifier(entity, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get(), "FAITHShp", getShp(souls));
    }

    private void removeFaithModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22281_);
        removeModifier(entity, Attributes.f_22284_);
        removeModifier(entity, Attributes.f_22280_);
        removeModifier(entity, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
    }

    private void addModifier(LivingEntity entity, Attribute attribute, String name, double value) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // Nothing is added if the faith modifier is already present, so an existing bonus is never
        // refreshed or stacked. A higher soul count only takes effect after toggling off and on
        // again.
        if (instance != null && instance.m_22111_(FAITHSOULS) == null) {
            instance.m_22125_(new AttributeModifier(FAITHSOULS, name, value, AttributeModifier.Operation.ADDITION));
        }
    }

    private void removeModifier(LivingEntity entity, Attribute attribute) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null && instance.m_22111_(FAITHSOULS) != null) {
            instance.m_22127_(FAITHSOULS);
        }
    }

    public static double getArmor(double souls) {
        // Below 500 souls the value is souls / 200, e.g. 300 gives 1.5; from 500 up it is a flat
        // 250.
        return souls >= 500 ? 250 : souls / 200;
    }

    public static double getAttack(double souls) {
        // Below 5,000 souls the value is souls / 250, e.g. 300 gives 1.2; from 5,000 up it is a
        // flat 200.
        return souls >= 5000 ? 200 : souls / 250;
    }
    public static double getSpeed(double souls) {
        // The result is divided by 20. At 50 souls or more it is 10 / 20 = 0.5, and at 20 souls it
        // is 20 / 500 / 20 = 0.002.
        return (souls >= 50 ? 10 : souls / 500) / 20.0;
    }

    public static double getShp(double souls) {
        // Below 50,000 souls the value is half the soul count, e.g. 300 gives 150; from 50,000 up
        // it is a flat 25,000.
        return souls >= 50000 ? 25000 : souls / 2;
    }
}
