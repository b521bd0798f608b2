/*
 * Defines a unique skill with three cycling modes, and the cost, held, pressed and toggle handlers
 * each branch on the instance's mode number. Modes 1 and 2 cost magicules per press and, while
 * held with the skill toggled, hurt nearby living entities. Mode 3 costs nothing and gives a
 * player magicules and a stacking Rampage effect, both through onPressed and through
 * breederReactor every 100 held ticks. Toggling on needs FLAME_DOMINATION mastered and adds three
 * effects that toggling off removes. While the skill is not toggled, the damage hook rewrites hits
 * from the "tensura.fire_attack" source.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import com.github.manasmods.tensura.entity.magic.skill.HeatSphereProjectile;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.race.RaceHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;

public class AccelerationSkill extends Skill {

    // ---------------------------------------------------------------------------
    // PANEL ANIMATION
    // ---------------------------------------------------------------------------

    private static final ResourceLocation[] ICON_FRAMES = {
            new ResourceLocation("trnightmare", "textures/skills/accel1.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel2.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel3.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel4.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel5.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel6.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel7.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel8.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel9.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel10.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel11.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel12.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel13.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel14.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel15.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel16.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel17.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel18.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel19.png"),
            new ResourceLocation("trnightmare", "textures/skills/accel20.png"),
    };
    /**
     * Counts getSkillIcon calls, not game ticks. It is a field of the skill object rather than of
     * a skill instance, so every call on this object advances one shared animation.
     */
    private int tickCounter = 0;

    // ---------------------------------------------------------------------------
    // CONSTRUCTOR & GLOBAL PROPERTIES
    // ---------------------------------------------------------------------------

    public AccelerationSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // While this client field is null, the first frame is returned and the counter does not
        // advance.
        if (net.minecraft.client.Minecraft.m_91087_().f_91073_ == null) {
            return ICON_FRAMES[0];
        }
        // Each frame lasts four calls: counter 0–3 gives frame 0, 4–7 gives frame 1, and 80 wraps
        // to frame 0, since 80 / 4 = 20 and 20 % 20 = 0. The index is read before the increment,
        // so the first call shows frame 0.
        int frame = (tickCounter / 4) % ICON_FRAMES.length;
        tickCounter++;
        return ICON_FRAMES[frame];
    }

    @Override
    public double getObtainingEpCost() {
        return 4000000.0D;
    }

    public int getMaxMastery() {
        // onHeld adds one mastery point per 100 held ticks, and onPressed adds one per successful
        // press.
        return 3000;
    }

    // ---------------------------------------------------------------------------
    // MODE MANAGEMENT
    // ---------------------------------------------------------------------------

    public int modes() {
        // Must agree with the 1..3 range that nextMode wraps within and that every mode switch in
        // this class handles.
        return 3;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Forward cycles 1→2→3→1 and reverse cycles 3→2→1→3, so mode 3 gives 1 forward and 2 in
        // reverse. A value outside 1–3 only steps by one, so mode 0 gives 1 forward.
        return reverse ? ((instance.getMode() == 1) ? 3 : instance.getMode() - 1) : ((instance.getMode() == 3) ? 1 : instance.getMode() + 1);
    }

    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.m_237115_("trnightmare.skill.mode.acceleration.base"); // Nuclear Blast
                break;
            case 2:
                component = Component.m_237115_("trnightmare.skill.mode.acceleration.cardinal"); // 5k MP Wave
                break;
            case 3:
                component = Component.m_237115_("trnightmare.skill.mode.acceleration.overdrive"); // Rampage Self-Buff
                break;
            default:
                // Unknown modes give an empty component rather than null.
                component = Component.m_237119_();
                break;
        }
        return component;
    }

    // ---------------------------------------------------------------------------
    // COST LOGIC
    // ---------------------------------------------------------------------------

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        // Modes 1 and 2 are the only ones with a cost. The same value is handed to the projectile
        // and the pulse through setMpCost in onPressed, and it is checked in onHeld every 15
        // ticks.
        switch (instance.getMode()) {
            case 1:
                cost = 100.0D;
                break;
            case 2:
                cost = 5000.0D;
                break;
            case 3:
                cost = 0.0D;
                break;
            default:
                cost = 0.0D;
                break;
        }
        return cost;
    }

    // ---------------------------------------------------------------------------
    // TOGGLE LOGIC
    // ---------------------------------------------------------------------------

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling depends on mastery of the extra skill FLAME_DOMINATION, not on mastery of this
        // skill.
        return SkillUtils.isSkillMastered(living, (ManasSkill) ExtraSkills.FLAME_DOMINATION.get());
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Each effect lasts 1200 ticks (60 seconds at 20 ticks per second), with amplifier 1, 0
        // and 1 in that order. onToggleOff removes exactly these three, so the two lists must stay
        // in step.
        entity.m_7292_(new MobEffectInstance((MobEffect) NightmareMobEffects.ACCELERATION_OVERDRIVE.get(), 1200, 1));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1200, 0));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200, 1));
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0f, 0.95f);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removes the same three effects that onToggleOn added, whether or not they have already
        // run out.
        entity.m_21195_((MobEffect) NightmareMobEffects.ACCELERATION_OVERDRIVE.get());
        entity.m_21195_(MobEffects.f_19607_);
        entity.m_21195_(MobEffects.f_19596_);
        // The pitch here is 1.2, against 0.95 when toggling on, so the two sounds differ by ear.
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    // ---------------------------------------------------------------------------
    // HELD LOGIC
    // ---------------------------------------------------------------------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Held behaviour runs only while the skill is toggled. Otherwise it reports false at once.
        if (!instance.isToggled()) return false;

        switch (instance.getMode()) {
            case 1: // Heat Aura
            case 2: { // Heat Aura
                // The magicule check runs only on held ticks divisible by 15 (0, 15, 30 and so
                // on), so it comes at tick 0 and then about every 0.75 seconds, not on every tick.
                if (heldTicks % 15 == 0 && SkillHelper.outOfMagicule(entity, instance)) return false;
                if (heldTicks % 100 == 0) addMasteryPoint(instance, entity);

                // The entity's bounding box grows by 6 blocks on each side, so the area hit is a
                // box, not a sphere.
                float radius = 6.0F;
                entity.f_19853_.m_45976_(LivingEntity.class, entity.m_20191_().m_82400_(radius))
                        .stream()
                        .filter(target -> target != entity && !target.m_7307_(entity) && target.m_6084_())
                        .forEach(target -> {
                            // Unlike the 15- and 100-tick steps above, this damage runs on every
                            // held tick. Each target takes 10 heat-wave damage and m_20254_(3).
                            // Spiritual life forms also get a 100-tick effect and 5 more damage
                            // from a second source.
                            target.m_6469_(TensuraDamageSources.heatWave(entity), 10f);
                            target.m_20254_(3);
                            if (RaceHelper.isSpiritualLifeForm(target)) {
                                target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0));
                                target.m_6469_(DamageSource.f_19319_, 5f);
                            }
                        });
                // The sound and particles also play on every held tick, at the user's position.
                entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11704_, SoundSource.PLAYERS, 0.8f, 1.0f);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123744_, 1.0D);
                return true;
            }
            case 3: { // Overdrive Passive (Constant Breeder Reactor)
                // Only players gain anything here. For any other holder the mode-3 branch returns
                // false and does nothing.
                if (entity instanceof Player) {
                    Player player = (Player) entity;

                    // With a maximum of 200,000 magicules, each 100-tick pulse adds 10,000, along
                    // with one mastery point.
                    if (heldTicks % 100 == 0) {
                        addMasteryPoint(instance, entity);
                        breederReactor(player); // Raises Rampage by one level every 5 seconds
                    }

                    // Combined visual and audio feedback
                    if (heldTicks % 10 == 0) {
                        // Every 10 held ticks the player hears a sound. The wrath_boost effect
                        // request goes, with the entity id, to clients tracking the entity and to
                        // the player.
                        player.m_5496_(SoundEvents.f_11701_, 1.5F, 0.95F);
                        TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                                new RequestFxSpawningPacket(new ResourceLocation("tensura:wrath_boost"), entity.m_19879_(), 0.0D, 1.0D, 0.0D, true));
                    }
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------
    // ON PRESSED LOGIC (ACTIVE ABILITY)
    // ---------------------------------------------------------------------------

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // The magicule check comes before the mastery point, so a press that fails it gives
        // neither the point nor the ability.
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        addMasteryPoint(instance, entity);

        switch (instance.getMode()) {
            case 1: { // Nuclear Blast
                // The projectile is fully set up before setPosAndShoot and the spawn call. Its
                // cooldown of 4 sits between mode 3's 2 and mode 2's 15.
                HeatSphereProjectile sphere = new HeatSphereProjectile(level, entity);
                sphere.setDamage(150f); // Massive blast damage
                sphere.setSpeed(2.5f);
                sphere.setEffectRange(3.5f);
                sphere.setBurnTicks(60);
                sphere.setSkill(instance);
                // For this mode magiculeCost gives 100, so the projectile carries that cost.
                sphere.setMpCost(magiculeCost(entity, instance));
                sphere.setPosAndShoot(entity);
                level.m_7967_(sphere);
                instance.setCoolDown(4);
                break;
            }
            case 2: { // Incineration Pulse
                FlareCircleEntity pulse = new FlareCircleEntity(level, entity);
                pulse.setRadius(7.0f);
                pulse.setHeight(6.0f);
                pulse.setDamage(300f); // Extremely massive AOE
                pulse.setSkill(instance);
                pulse.setMpCost(magiculeCost(entity, instance));
                // The pulse is placed at the user's current position before it is added to the
                // level, so it centres on the caster.
                pulse.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                level.m_7967_(pulse);
                instance.setCoolDown(15);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0f, 1.0f);
                break;
            }
            case 3: { // Activate Overdrive / Breeder Reactor
                Player player = (Player) entity;
                TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                    ITensuraPlayerCapability cap = capability;
                    // Same body as breederReactor: the gain is 5% of the max-magicule attribute,
                    // so 1,000,000 maximum adds 50,000. A change to one should be made in the
                    // other too.
                    double maxMP = player.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
                    double mpGain = maxMP * 0.05D;

                    cap.setMagicule(cap.getMagicule() + mpGain);

                    MobEffectInstance existing = player.m_21124_(TensuraMobEffects.RAMPAGE.get());
                    // With no Rampage active the amplifier is 0. An active Rampage at amplifier 2
                    // becomes 3, so each press stacks one level and resets the duration to 600
                    // ticks.
                    int effect = (existing != null) ? (existing.m_19564_() + 1) : 0;
                    SkillHelper.addEffectWithSource(player, player, TensuraMobEffects.RAMPAGE.get(), 600, effect, false, false, false, true);
                });
                // Syncs after the capability update, so the client sees the new magicule value. It
                // runs even when the capability is absent.
                TensuraPlayerCapability.sync(player);
                instance.setCoolDown(2);
                break;
            }
        }
    }

    // ---------------------------------------------------------------------------
    // ON DAMAGE ENTITY LOGIC (PASSIVE TRIGGER)
    // ---------------------------------------------------------------------------

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        // This passive runs only while the skill is not toggled, the opposite of onHeld.
        if (instance.isToggled()) return;
        DamageSource source = event.getSource();

        // Only a hit whose source id equals "tensura.fire_attack" is replaced. The original event
        // is cancelled and the target is hit again for 1.5 times the amount under
        // "nightmare.nuclear_attack", so 20 becomes 30. Because the new id differs, that hit is
        // not scaled again if it passes through this hook.
        if (source.f_19326_.equals("tensura.fire_attack")) {
            float newAmount = event.getAmount() * 1.5f;
            LivingEntity target = event.getEntity();
            event.setCanceled(true);
            // Zeroes f_19802_ on the target before the new hit is applied.
            target.f_19802_ = 0;
            target.m_6469_(new DamageSource("nightmare.nuclear_attack").m_19380_(), newAmount);
        }

        // Runs for every hit, whatever happened in the fire branch, so a spiritual life form hit
        // by fire gets both. The effect is Rampage at amplifier 0 for 60 ticks, plus 40 damage
        // from f_19319_.
        LivingEntity target = event.getEntity();
        if (RaceHelper.isSpiritualLifeForm(target)) {
            target.m_7292_(new MobEffectInstance((MobEffect) TensuraMobEffects.RAMPAGE.get(), 60, 0));
            target.m_6469_(DamageSource.f_19319_, 40f);
        }
    }

    // ---------------------------------------------------------------------------
    // HELPER FUNCTIONS
    // ---------------------------------------------------------------------------

    private void breederReactor(Player player) {
        // Called from onHeld every 100 ticks in mode 3. It adds 5% of the max-magicule attribute,
        // stacks Rampage one level for 600 ticks, then syncs the capability to the client.
        TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
            ITensuraPlayerCapability cap = capability;
            double maxMP = player.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
            double mpGain = maxMP * 0.05D;

            cap.setMagicule(cap.getMagicule() + mpGain);

            MobEffectInstance existing = player.m_21124_(TensuraMobEffects.RAMPAGE.get());
            int effect = (existing != null) ? (existing.m_19564_() + 1) : 0;
            SkillHelper.addEffectWithSource(player, player, TensuraMobEffects.RAMPAGE.get(), 600, effect, false, false, false, true);
        });
        TensuraPlayerCapability.sync(player);
        this.createDefaultInstance().setCoolDown(2);
    }
}
