/*
 * Runs server-side state for several lava attacks, each kept in its own static list or map and
 * started by a public fire/start/wear call that records the state, sends a client effect packet
 * and plays sounds. tickAll must be called once per server tick with that server. It first applies
 * damage queued by onIncomingDamage, then advances projectiles, sweeping walls, pools, meteor
 * barrages, delayed ground strikes and worn armor, and drops each entry when it finishes. Entries
 * whose level belongs to another server are left untouched. All damage is routed through a
 * Striker, which carries the caster and a power scale, and clear empties every collection.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.LavaMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side geometry and timers for the Lava Magic abilities: magma fist,
 * lava flow, lava pool, meteor volcano, great eruption and magma armor.
 * The shared {@link #tickAll} ticker advances all live state, and
 * {@link #onIncomingDamage} handles magma-armor fire immunity, retaliation and
 * bonus melee fire. Damage flows through {@link SplitMagicDamage}; each ability
 * keeps live state in its own list and notifies clients to play the FX.
 */
public final class LavaMagic {
    private LavaMagic(){}

    /**
     * Each use goes back through NightmareLavaMagicConfig.get(), so every cast and tick reads the
     * config again instead of caching it here.
     */
    private static NightmareLavaMagicConfig cfg(){return NightmareLavaMagicConfig.get();}

    /** Who deals a cast's damage: which magic, which instance, the caster, the mode and the power scale. */
    public record Striker(Magic magic, ManasSkillInstance instance, LivingEntity caster, int mode, float scale){
        /**
         * Applies the cast's power scale, then delegates. For example, a configured damage of 20
         * with scale 1.5 sends 30 to hitRaw.
         */
        public boolean hit(LivingEntity target, float total){return hitRaw(target, total*this.scale);}
        /**
         * Takes an already final amount. Queued retaliation and bonus hits call this directly so
         * that the scale is not applied twice.
         */
        public boolean hitRaw(LivingEntity target, float total){
            // Zero, negative or dead-target hits deal nothing and report false.
            if(total<=0f||!target.isAlive()) return false;
            // Clearing the hurt cooldown lets several hits in quick succession all land, such as a
            // direct fist hit followed by splash, or several meteors.
            target.invulnerableTime=0;
            // The configured element share is forced into 0..1 before it is passed to the split; a
            // config value of 1.4 becomes 1.0.
            float share= Mth.clamp(LavaMagic.cfg().General.elementShare,0f,1f);
            return SplitMagicDamage.hurt(this.magic,this.instance,this.caster,this.mode,target,TensuraDamageTypes.FIRE_ELEMENTAL,total,share);
        }
    }

    /**
     * A hit recorded during a damage event and dealt on the next tickAll. Its total is already
     * final and goes to hitRaw without further scaling.
     */
    private record Pending(Striker striker, LivingEntity target, float total, float burnSeconds){}

    // ---- active ability state ----
    private static final List<Fist> FISTS=new ArrayList<>();
    private static final List<Flow> FLOWS=new ArrayList<>();
    private static final List<Pool> POOLS=new ArrayList<>();
    private static final List<Volcano> VOLCANOES=new ArrayList<>();
    private static final List<Eruption> ERUPTIONS=new ArrayList<>();
    /**
     * Keyed by entity UUID. Lookups also compare the stored entity object, so an entry left from
     * an old entity instance with the same UUID is not treated as the current one.
     */
    private static final Map<UUID,Armor> ARMORS=new HashMap<>();
    /**
     * Filled by onIncomingDamage and drained at the start of the next tickAll.
     */
    private static final List<Pending> PENDING=new ArrayList<>();

    // ======================================================================
    //  FX plumbing + shared primitives
    // ======================================================================
    public static void fx(ServerLevel level, Vec3 at, LavaMagicFxPacket packet){LavaMagicFxPacket.send(level,at,packet);}

    /** Entities that must not be pushed around. */
    private static boolean immovable(LivingEntity e){return WoodMagic.immovable(e);}

    /**
     * Fraction of a push that still applies: 1 minus knockback resistance, floored at 0.
     * Resistance 0.4 gives 0.6, and resistance 1.0 or more gives 0, which makes shove do nothing.
     */
    private static double resist(LivingEntity e){return Math.max(0.0,1.0-e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));}

    /**
     * Ignores non-positive durations and dead targets.
     */
    private static void ignite(LivingEntity target, float seconds){if(seconds>0f&&target.isAlive()) target.igniteForSeconds(seconds);}

    /** Push toward a direction, scaled by remaining knockback resistance, guaranteeing a lift. */
    private static void shove(LivingEntity target, Vec3 dir, double strength, double lift){
        // Horizontal velocity is replaced, not added to. Vertical velocity keeps any upward speed
        // already above the lift. Example: strength 1.2, resist 0.5, lift 0.25 and current y of
        // -0.1 give 0.6 along dir and y = 0.125.
        if(immovable(target)) return;
        double resist=resist(target); if(resist<=0.0) return;
        Vec3 v=target.getDeltaMovement();
        target.setDeltaMovement(dir.x*strength*resist, Math.max(v.y,lift*resist), dir.z*strength*resist);
        // Marks the entity so that the changed velocity is sent to clients.
        target.hurtMarked=true;
    }

    /**
     * Solid-ground Y straight below {@code at}, or {@code NaN} if none within
     * {@code depth}. Fluids are ignored.
     */
    private static double groundBelow(ServerLevel level, Vec3 at, double depth){
        // Ray cast from at straight down by depth, against block collision shapes only.
        BlockHitResult hit=level.clip(new ClipContext(at,at.add(0,-depth,0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // NaN is the "no ground" signal that callers test with Double.isNaN.
        return hit.getType()== HitResult.Type.MISS?Double.NaN:hit.getLocation().y;
    }

    /** Flat ground under a point (falls back to the point itself over open air). */
    private static Vec3 grounded(ServerLevel level, Vec3 at, double above, double depth){
        // The ray starts above the point so that a point sunk slightly into a slope still finds
        // its surface. With above 1.5 and depth 4, it runs from y+1.5 down to y-4.
        double y=groundBelow(level,at.add(0,above,0),above+depth);
        // Only Y is replaced; X and Z stay as given.
        return Double.isNaN(y)?at:new Vec3(at.x,y,at.z);
    }

    /** Horizontal look direction, falling back to a forward vector when looking straight up/down. */
    private static Vec3 flat(Vec3 v, LivingEntity fallback){
        Vec3 f=new Vec3(v.x,0,v.z);
        // A look close to straight up or down has almost no horizontal part (length squared under
        // 1e-4), so the body yaw gives the forward vector (-sin yaw, 0, cos yaw) instead.
        if(f.lengthSqr()<1.0e-4){
            float yaw=fallback.getYRot()*Mth.DEG_TO_RAD;
            f=new Vec3(-Mth.sin(yaw),0,Mth.cos(yaw));
        }
        return f.normalize();
    }

    /** Whether an entity's body overlaps a vertical column (disc ground area + horizontal slack, height band). */
    private static boolean inColumn(LivingEntity target, Vec3 center, double radius, double below, double above){
        double dx=target.getX()-center.x, dz=target.getZ()-center.z;
        // The target's half width widens the disc, so an entity counts as soon as its body edge
        // crosses the radius.
        double reach=radius+target.getBbWidth()*0.5;
        if(dx*dx+dz*dz>reach*reach) return false;
        double dy=target.getY()-center.y;
        // Feet Y may lie from below+height under the center up to above over it. A tall body
        // standing lower still counts while its top reaches into the band.
        return dy>=-below-target.getBbHeight() && dy<=above;
    }

    private static List<LivingEntity> enemiesIn(ServerLevel level, LivingEntity caster, Vec3 center, double radius, double below, double above){
        // Coarse search box, padded 1 sideways and 3 extra below; inColumn then applies the exact
        // disc and height test.
        AABB box=new AABB(center.x-radius-1, center.y-below-3, center.z-radius-1,
                center.x+radius+1, center.y+above+1, center.z+radius+1);
        List<LivingEntity> out=new ArrayList<>();
        for(LivingEntity target:level.getEntitiesOfClass(LivingEntity.class,box,e->ExplosionBlasts.enemy(caster,e)))
            if(inColumn(target,center,radius,below,above)) out.add(target);
        return out;
    }

    // ======================================================================
    //  Magma Fist — projectile
    // ======================================================================
    public static void fireFist(ServerLevel level, Striker striker, long seed){
        NightmareLavaMagicConfig.MagmaFist cfg=cfg().MagmaFist;
        LivingEntity caster=striker.caster();
        Vec3 dir=caster.getLookAngle().normalize();
        // Spawn point is 1.3 blocks ahead of the eyes and 0.35 down, clear of the caster's own
        // body.
        Vec3 start=caster.getEyePosition().add(dir.scale(1.3)).add(0,-0.35,0);
        // Speed and range floors keep the client's tick count ceil(range/speed) finite and
        // positive. Speed 1.5 and range 30 give 20 ticks.
        double speed=Math.max(0.1,cfg.speed);
        double range=Math.max(1.0,cfg.range);
        // The fist first moves on the next tickAll; the packet gives the client its per-tick
        // velocity and lifetime.
        FISTS.add(new Fist(level,striker,start,dir,speed,range,seed));
        fx(level,start,new LavaMagicFxPacket(0,caster.getId(),-1,start,
                dir.scale(speed),Mth.ceil(range/speed),1.0f,0.0f,seed));
        level.playSound(null,start.x,start.y,start.z,SoundEvents.BLAZE_SHOOT,SoundSource.PLAYERS,1.2f,0.5f);
        level.playSound(null,start.x,start.y,start.z,SoundEvents.LAVA_POP,SoundSource.PLAYERS,1.4f,0.6f);
    }

    @Nullable
    private static LivingEntity firstAlong(Fist fist, Vec3 from, Vec3 to, double radius){
        LivingEntity best=null; double bestDist=Double.MAX_VALUE;
        for(LivingEntity target:fist.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from,to).inflate(radius+1.0),e->ExplosionBlasts.enemy(fist.striker.caster(),e))){
            AABB body=target.getBoundingBox().inflate(radius);
            if(!(body.contains(from)||body.clip(from,to).isPresent())) continue;
            double d=target.getBoundingBox().getCenter().distanceToSqr(from);
            if(d<bestDist){bestDist=d;best=target;}
        }
        return best;
    }

    /**
     * A struck target takes full damage, full burn and a push with 0.25 lift. Splash targets take
     * splash damage and half the burn without a push, and the struck target is excluded from
     * splash so it is not hit twice. A splash radius of 0 disables splash, while the effect radius
     * stays at least 1.
     */
    private static void fistImpact(Fist fist, Vec3 at, @Nullable LivingEntity struck){
        NightmareLavaMagicConfig.MagmaFist cfg=cfg().MagmaFist;
        ServerLevel level=fist.level;
        LivingEntity caster=fist.striker.caster();
        if(struck!=null){
            fist.striker.hit(struck,cfg.damage);
            ignite(struck,cfg.burnSeconds);
            shove(struck,fist.dir,Math.max(0,cfg.knockback),0.25);
        }
        double radius=Math.max(0,cfg.splashRadius);
        if(radius>0){
            for(LivingEntity target:level.getEntitiesOfClass(LivingEntity.class,new AABB(at,at).inflate(radius+2),
                    e->e!=struck&&ExplosionBlasts.enemy(caster,e))){
                if(!ExplosionBlasts.inside(target,at,radius)) continue;
                fist.striker.hit(target,cfg.splashDamage);
                ignite(target,cfg.burnSeconds*0.5f);
            }
        }
        fx(level,at,new LavaMagicFxPacket(1,caster.getId(),
                struck!=null?struck.getId():-1,at,fist.dir,0,(float)Math.max(1.0,radius),1.0f,fist.seed));
        level.playSound(null,at.x,at.y,at.z,SoundEvents.GENERIC_EXPLODE.value(),SoundSource.PLAYERS,1.0f,0.8f);
        level.playSound(null,at.x,at.y,at.z,SoundEvents.LAVA_EXTINGUISH,SoundSource.PLAYERS,1.2f,0.6f);
    }

    private static void tickFists(MinecraftServer server){
        if(FISTS.isEmpty()) return;
        double hitRadius=Math.max(0,cfg().MagmaFist.hitRadius);
        Iterator<Fist> it=FISTS.iterator();
        while(it.hasNext()){
            Fist fist=it.next();
            if(fist.level.getServer()!=server) continue;
            // Each tick the fist moves one step of length speed. The block ray cast cuts the step
            // short so that entities behind a wall are not hit.
            Vec3 next=fist.pos.add(fist.dir.scale(fist.speed));
            BlockHitResult hit=fist.level.clip(new ClipContext(fist.pos,next,
                    ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,CollisionContext.empty()));
            boolean blocked=hit.getType()!= HitResult.Type.MISS;
            Vec3 end=blocked?hit.getLocation():next;
            LivingEntity struck=firstAlong(fist,fist.pos,end,hitRadius);
            // An entity on the step wins over a block hit in the same tick, so a target standing
            // against a wall still takes the direct hit.
            if(struck!=null){
                // Entries are removed before detonation, so each fist detonates exactly once.
                it.remove();
                // detonate at the center of the struck target
                fistImpact(fist,struck.getBoundingBox().getCenter(),struck);
            }else if(blocked){
                it.remove();
                // detonate just before the block, nudged back along the flight
                fistImpact(fist,end.subtract(fist.dir.scale(0.3)),null);
            }else{
                fist.pos=next;
                // Distance counts whole steps; with range 30 and speed 1.5 the fist goes off in
                // the air after the 20th unobstructed step.
                fist.traveled+=fist.speed;
                if(fist.traveled>=fist.range||!fist.level.isLoaded(BlockPos.containing(fist.pos))){
                    // max range or unloaded chunk — the fist detonates in the air
                    it.remove();
                    fistImpact(fist,fist.pos,null);
                }
            }
        }
    }

    // ======================================================================
    //  Lava Flow — timed sweeping wall
    // ======================================================================
    public static void startFlow(ServerLevel level, Striker striker, long seed){
        NightmareLavaMagicConfig.LavaFlow cfg=cfg().LavaFlow;
        LivingEntity caster=striker.caster();
        // The wall travels horizontally, whatever the caster's pitch.
        Vec3 dir=flat(caster.getLookAngle(),caster);
        // Origin is 0.8 blocks ahead of the caster, snapped to ground found from 1.5 above to 4
        // below.
        Vec3 origin=grounded(level,caster.position().add(dir.scale(0.8)),1.5,4.0);
        double width=Math.max(1.0,cfg.width), length=Math.max(1.0,cfg.length);
        int duration=Math.max(1,cfg.durationTicks);
        // Stores half the width, because the lateral test measures from the center line.
        FLOWS.add(new Flow(level,striker,origin,dir,width*0.5,length,duration,level.getGameTime()));
        fx(level,origin,new LavaMagicFxPacket(2,caster.getId(),-1,origin,dir,
                duration,(float)width,(float)length,seed));
        level.playSound(null,origin.x,origin.y,origin.z,SoundEvents.LAVA_AMBIENT,SoundSource.PLAYERS,2.0f,0.6f);
        level.playSound(null,origin.x,origin.y,origin.z,SoundEvents.BLAZE_SHOOT,SoundSource.PLAYERS,1.2f,0.4f);
    }

    private static void tickFlows(MinecraftServer server){
        if(FLOWS.isEmpty()) return;
        NightmareLavaMagicConfig.LavaFlow cfg=cfg().LavaFlow;
        Iterator<Flow> it=FLOWS.iterator();
        while(it.hasNext()){
            Flow flow=it.next();
            if(flow.level.getServer()!=server) continue;
            // Ticks since the cast. Entries stay two ticks past duration, so targets touching the
            // finished wall can still take their first hit, but the push stops at duration.
            long t=flow.level.getGameTime()-flow.start;
            if(t>flow.duration+2){it.remove();continue;}
            // The front grows linearly with (t+1)/duration. For length 12 and duration 20, t=0
            // gives 0.6, t=9 gives 6 and t=19 gives the full 12, clamped after that.
            double front=flow.length*Mth.clamp((t+1)/(double)flow.duration,0,1);
            Vec3 tip=flow.origin.add(flow.dir.scale(front));
            // The box spans origin to tip, widened by halfWidth+1.5. It reaches 4 up and
            // 3+0.4*length down, so a flow running down a hill still finds targets.
            AABB box=new AABB(flow.origin,tip).inflate(flow.halfWidth+1.5,0,flow.halfWidth+1.5)
                    .expandTowards(0,4,0).expandTowards(0,-3-flow.length*0.4,0); // tolerate hill slope
            LivingEntity caster=flow.striker.caster();
            for(LivingEntity target:flow.level.getEntitiesOfClass(LivingEntity.class,box,e->ExplosionBlasts.enemy(caster,e))){
                Vec3 rel=target.position().subtract(flow.origin);
                // along is the projection of the target offset onto dir. lateral is the distance
                // from the center line, using the perpendicular (-dz, dx).
                double along=rel.x*flow.dir.x+rel.z*flow.dir.z;
                double lateral=Math.abs(rel.x*(-flow.dir.z)+rel.z*flow.dir.x);
                // Accepts targets from 0.8 behind the origin to 0.8 past the front, and within
                // half the width plus the target's half width sideways.
                if(along<-0.8||along>front+0.8||lateral>flow.halfWidth+target.getBbWidth()*0.5) continue;
                // Vertical tolerance grows with distance: 3 blocks at the origin and 8 blocks at
                // along = 10.
                double slack=3.0+Math.max(0,along)*0.5;
                if(rel.y<-slack||rel.y>slack) continue;
                // The entity-id set lets each target take damage and burn only once per flow;
                // later ticks only push.
                if(flow.hit.add(target.getId())){
                    flow.striker.hit(target,cfg.damage);
                    ignite(target,cfg.burnSeconds);
                }
                // Only targets within 2.5 blocks of the moving front are pushed, and only while
                // the wall still extends. Grounded targets get a 0.12 lift, airborne ones none.
                if(along>front-2.5&&t<=flow.duration)
                    shove(target,flow.dir,Math.max(0,cfg.pushStrength),target.onGround()?0.12:0.0);
            }
            // A pop sound plays every 5 ticks while the front advances.
            if(t%5==0&&t<=flow.duration)
                flow.level.playSound(null,tip.x,tip.y,tip.z,SoundEvents.LAVA_POP,SoundSource.PLAYERS,
                        1.4f,0.5f+flow.level.random.nextFloat()*0.3f);
        }
    }

    // ======================================================================
    //  Lava Pool — lingering hazard
    // ======================================================================
    public static void startPool(ServerLevel level, Striker striker, Vec3 center, double radius, int ticks, long seed){
        // Lifetime is at least 1 tick and radius at least 0.5. until is the first tick on which
        // the pool is gone, and erupt also creates pools through this method.
        int life=Math.max(1,ticks);
        double r=Math.max(0.5,radius);
        long now=level.getGameTime();
        POOLS.add(new Pool(level,striker,center,r,now,now+life));
        fx(level,center,new LavaMagicFxPacket(3,striker.caster().getId(),-1,
                center,center,life,(float)r,0.0f,seed));
        level.playSound(null,center.x,center.y,center.z,SoundEvents.LAVA_AMBIENT,SoundSource.PLAYERS,2.0f,0.7f);
        level.playSound(null,center.x,center.y,center.z,SoundEvents.BUCKET_EMPTY_LAVA,SoundSource.PLAYERS,1.6f,0.6f);
    }

    private static void tickPools(MinecraftServer server){
        if(POOLS.isEmpty()) return;
        NightmareLavaMagicConfig.LavaPool cfg=cfg().LavaPool;
        Iterator<Pool> it=POOLS.iterator();
        while(it.hasNext()){
            Pool pool=it.next();
            if(pool.level().getServer()!=server) continue;
            long now=pool.level().getGameTime();
            // With a lifetime of L ticks, the pool acts for t = 0 to L-1.
            if(now>=pool.until()){it.remove();continue;}
            long t=now-pool.start();
            // Slowness is reapplied every 10 ticks as a 30-tick effect, so it never lapses while a
            // target stays. Damage lands every 20 ticks, once a second at 20 ticks per second.
            // Both fire at t = 0.
            boolean slow=t%10==0, burn=t%20==0;
            if(slow||burn){
                // Targets must be in the pool disc within 1.5 blocks above or below its center
                // height.
                for(LivingEntity target:enemiesIn(pool.level(),pool.striker().caster(),pool.center(),pool.radius(),1.5,1.5)){
                    if(slow)
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,30,
                                Math.max(0,cfg.slownessAmplifier),false,true,true),pool.striker().caster());
                    if(burn){
                        pool.striker().hit(target,cfg.damagePerSecond);
                        ignite(target,cfg.burnSeconds);
                    }
                }
            }
            // A pop sound plays every 16 ticks of the pool's life.
            if(t%16==0){
                Vec3 c=pool.center();
                pool.level().playSound(null,c.x,c.y,c.z,SoundEvents.LAVA_POP,SoundSource.PLAYERS,1.2f,
                        0.6f+pool.level().random.nextFloat()*0.4f);
            }
        }
    }

    // ======================================================================
    //  Meteor Volcano — projectile barrage
    // ======================================================================
    public static void startVolcano(ServerLevel level, Striker striker, Vec3 center, long seed){
        NightmareLavaMagicConfig.MeteorVolcano cfg=cfg().MeteorVolcano;
        LivingEntity caster=striker.caster();
        // The fist count is held to 1..64. Fall time is at least 2 ticks, while rise and rain may
        // be 0.
        int count=Mth.clamp(cfg.fistCount,1,64);
        int rise=Math.max(0,cfg.riseTicks), rain=Math.max(0,cfg.rainTicks), fall=Math.max(2,cfg.fallTicks);
        long now=level.getGameTime();
        long[] landAt=new long[count];
        for(int i=0;i<count;i++)
            landAt[i]=now+rise+fall+(count>1?Math.round(rain*(double)i/(count-1)):0L);
        double radius=Math.max(1.0,cfg.radius);
        // The vent is fixed at the caster's position at cast time, and launch arcs start from it
        // even if the caster moves.
        Vec3 vent=caster.position();
        VOLCANOES.add(new Volcano(level,striker,vent,center,radius,fall,landAt,seed));
        fx(level,vent,new LavaMagicFxPacket(6,caster.getId(),count,
                vent,center,rise+fall+rain,(float)radius,rise,seed));
        level.playSound(null,vent.x,vent.y,vent.z,SoundEvents.GENERIC_EXPLODE.value(),SoundSource.PLAYERS,1.6f,0.5f);
        level.playSound(null,vent.x,vent.y,vent.z,SoundEvents.LAVA_AMBIENT,SoundSource.PLAYERS,2.0f,0.5f);
    }

    /**
     * With probability seekShare, aims at a random enemy in the zone (6 below, 10 above its
     * center) and drops to the ground under it. Otherwise it picks a random point in the disc; the
     * square root keeps points evenly spread by area rather than bunched at the center. Draws come
     * from the volcano's own seeded random source.
     */
    private static Vec3 pickImpact(Volcano volcano, double seekShare){
        ServerLevel level=volcano.level;
        RandomSource r=volcano.random;
        if(r.nextDouble()<seekShare){
            List<LivingEntity> foes=enemiesIn(level,volcano.striker.caster(),volcano.center,volcano.radius,6.0,10.0);
            if(!foes.isEmpty()){
                LivingEntity pick=foes.get(r.nextInt(foes.size()));
                return grounded(level,pick.position(),1.0,12.0);
            }
        }
        double ang=r.nextDouble()*6.2831854820251465;
        double dist=Math.sqrt(r.nextDouble())*volcano.radius;
        Vec3 p=volcano.center.add(Math.cos(ang)*dist,0,Math.sin(ang)*dist);
        // Random points search from 8 above to 24 below, so uneven terrain inside the disc still
        // finds ground.
        return grounded(level,p,8.0,24.0);
    }

    private static void tickVolcanoes(MinecraftServer server){
        if(VOLCANOES.isEmpty()) return;
        NightmareLavaMagicConfig.MeteorVolcano cfg=cfg().MeteorVolcano;
        Iterator<Volcano> it=VOLCANOES.iterator();
        while(it.hasNext()){
            Volcano volcano=it.next();
            if(volcano.level.getServer()!=server) continue;
            ServerLevel level=volcano.level;
            LivingEntity caster=volcano.striker.caster();
            long now=level.getGameTime();
            int count=volcano.landAt.length;
            // launch each fist `fall` ticks before its landing tick
            while(volcano.launched<count&&now>=volcano.landAt[volcano.launched]-volcano.fall){
                int i=volcano.launched++;
                Vec3 impact=pickImpact(volcano,Mth.clamp(cfg.seekShare,0,1));
                volcano.impacts[i]=impact;
                Vec3 away=new Vec3(impact.x-volcano.vent.x,0,impact.z-volcano.vent.z);
                // If the impact is directly above or below the vent, the +X direction stands in
                // for the away vector.
                away=away.lengthSqr()<1.0e-4?new Vec3(1,0,0):away.normalize();
                // The client arc starts 7 blocks back toward the vent and 26 up from the impact.
                Vec3 sky=impact.add(away.scale(-7)).add(0,26,0);
                fx(level,impact,new LavaMagicFxPacket(7,caster.getId(),i,
                        sky,impact,volcano.fall,1.0f,0.0f,volcano.seed*31L+i));
                if(i%3==0)
                    level.playSound(null,volcano.vent.x,volcano.vent.y,volcano.vent.z,SoundEvents.BLAZE_SHOOT,
                            SoundSource.PLAYERS,1.0f,0.5f+level.random.nextFloat()*0.2f);
            }
            // land the ready ones
            while(volcano.landed<volcano.launched&&now>=volcano.landAt[volcano.landed]){
                int i=volcano.landed++;
                Vec3 at=volcano.impacts[i];
                double radius=Math.max(0.5,cfg.impactRadius);
                int max=Math.max(1,cfg.maxHitsPerTarget);
                for(LivingEntity target:level.getEntitiesOfClass(LivingEntity.class,new AABB(at,at).inflate(radius+2),
                        e->ExplosionBlasts.enemy(caster,e))){
                    // The blast sphere is centered 0.6 above the ground point.
                    if(!ExplosionBlasts.inside(target,at.add(0,0.6,0),radius)) continue;
                    // The count is shared by every fist of this volcano and increments before the
                    // test. With max 2, a target's third and later impacts are skipped.
                    if(volcano.hits.merge(target.getId(),1,Integer::sum)>max) continue;
                    volcano.striker.hit(target,cfg.damage);
                    ignite(target,cfg.burnSeconds);
                }
                fx(level,at,new LavaMagicFxPacket(8,caster.getId(),i,
                        at,at,0,(float)radius,0.0f,volcano.seed*31L+i));
                level.playSound(null,at.x,at.y,at.z,SoundEvents.GENERIC_EXPLODE.value(),SoundSource.PLAYERS,1.2f,0.7f+level.random.nextFloat()*0.2f);
                if(i%2==0)
                    level.playSound(null,at.x,at.y,at.z,SoundEvents.LAVA_EXTINGUISH,SoundSource.PLAYERS,1.0f,0.6f);
            }
            // The barrage ends once every fist has landed.
            if(volcano.landed>=count) it.remove();
        }
    }

    // ======================================================================
    //  Great Eruption — warned ground strike
    // ======================================================================
    public static void startEruption(ServerLevel level, Striker striker, Vec3 center, long seed){
        NightmareLavaMagicConfig.GreatEruption cfg=cfg().GreatEruption;
        // The strike fires at now+warning; a warning of 0 makes it erupt on the next tick.
        int warning=Math.max(0,cfg.warningTicks);
        ERUPTIONS.add(new Eruption(level,striker,center,level.getGameTime()+warning,seed));
        fx(level,center,new LavaMagicFxPacket(9,striker.caster().getId(),-1,
                center,center,warning,(float)Math.max(1.0,cfg.radius),0.0f,seed));
        level.playSound(null,center.x,center.y,center.z,SoundEvents.LAVA_AMBIENT,SoundSource.PLAYERS,2.5f,0.4f);
        level.playSound(null,center.x,center.y,center.z,SoundEvents.WARDEN_DIG,SoundSource.PLAYERS,2.0f,0.6f);
    }

    private static void erupt(Eruption eruption, NightmareLavaMagicConfig.GreatEruption cfg){
        ServerLevel level=eruption.level();
        Vec3 c=eruption.center();
        LivingEntity caster=eruption.striker().caster();
        double radius=Math.max(1.0,cfg.radius);
        double height=Math.max(2.0,cfg.pillarHeight);
        // Hits every enemy in a column of the configured radius, from 2 below the center up to the
        // pillar height.
        for(LivingEntity target:enemiesIn(level,caster,c,radius,2.0,height)){
            eruption.striker().hit(target,cfg.damage);
            ignite(target,cfg.burnSeconds);
            if(immovable(target)) continue;
            double resist=resist(target);
            if(resist<=0) continue;
            Vec3 out=new Vec3(target.getX()-c.x,0,target.getZ()-c.z);
            // Outward push is 0.25*resist, or none for a target exactly at the center.
            out=out.lengthSqr()<1.0e-4?Vec3.ZERO:out.normalize().scale(0.25*resist);
            Vec3 v=target.getDeltaMovement();
            // Horizontal speed keeps 30% plus the outward push. Vertical speed is replaced by
            // knockUp*resist, so knockUp 1.2 and resist 0.5 give 0.6.
            target.setDeltaMovement(v.x*0.3+out.x,Math.max(0,cfg.knockUp)*resist,v.z*0.3+out.z);
            target.hurtMarked=true;
        }
        fx(level,c,new LavaMagicFxPacket(10,caster.getId(),-1,c,c,
                0,(float)radius,(float)height,eruption.seed()));
        level.playSound(null,c.x,c.y,c.z,SoundEvents.GENERIC_EXPLODE.value(),SoundSource.PLAYERS,3.0f,0.5f);
        level.playSound(null,c.x,c.y,c.z,SoundEvents.LAVA_EXTINGUISH,SoundSource.PLAYERS,2.0f,0.5f);
        level.playSound(null,c.x,c.y,c.z,SoundEvents.BLAZE_SHOOT,SoundSource.PLAYERS,2.0f,0.4f);
        // the blast leaves a lingering lava pool on the battlefield
        if(cfg.poolRadius>0&&cfg.poolDurationTicks>0)
            startPool(level,eruption.striker(),c,cfg.poolRadius,cfg.poolDurationTicks,eruption.seed()*17L+5L);
    }

    private static void tickEruptions(MinecraftServer server){
        if(ERUPTIONS.isEmpty()) return;
        NightmareLavaMagicConfig.GreatEruption cfg=cfg().GreatEruption;
        Iterator<Eruption> it=ERUPTIONS.iterator();
        while(it.hasNext()){
            Eruption eruption=it.next();
            if(eruption.level().getServer()!=server) continue;
            long now=eruption.level().getGameTime();
            // Removed before erupt runs. erupt may add to POOLS, a different list, so this
            // iterator is unaffected.
            if(now>=eruption.at()){it.remove();erupt(eruption,cfg);continue;}
            // A warning pop sounds every 4 ticks, counted back from the eruption tick.
            if((eruption.at()-now)%4==0){
                Vec3 c=eruption.center();
                eruption.level().playSound(null,c.x,c.y,c.z,SoundEvents.LAVA_POP,SoundSource.PLAYERS,1.6f,0.5f);
            }
        }
    }

    // ======================================================================
    //  Magma Armor — aura + retaliation
    // ======================================================================
    public static void wearArmor(LivingEntity entity, Striker striker, int keepTicks){
        // Has no effect on the client side. Each call refreshes expiry to now+keepTicks and
        // replaces the striker, so callers keep the armor alive by calling it repeatedly.
        if(!(entity.level() instanceof ServerLevel level)) return;
        long now=level.getGameTime();
        Armor armor=ARMORS.get(entity.getUUID());
        // A missing entry, or one held by a different entity object with the same UUID, is
        // replaced by a fresh one.
        if(armor==null||armor.entity!=entity){
            armor=new Armor(entity,striker);
            ARMORS.put(entity.getUUID(),armor);
        }
        armor.striker=striker;
        armor.until=now+Math.max(1,keepTicks);
        // Burning is put out on each refresh when fire immunity is enabled.
        if(cfg().MagmaArmor.fireImmunity&&entity.getRemainingFireTicks()>0) entity.clearFire();
        // The aura effect is resent at most every 10 ticks with a 16-tick duration, so consecutive
        // packets overlap. Its seed comes from the UUID, so it is stable per entity.
        if(now>=armor.nextFx){
            armor.nextFx=now+10;
            Vec3 at=entity.position();
            fx(level,at,new LavaMagicFxPacket(4,entity.getId(),-1,at,at,16,
                    entity.getBbWidth(),entity.getBbHeight(),entity.getUUID().getLeastSignificantBits()));
        }
    }

    public static void removeArmor(LivingEntity entity){
        // The closing effect is sent only if an armor entry actually existed.
        Armor armor=ARMORS.remove(entity.getUUID());
        if(armor!=null&&entity.level() instanceof ServerLevel level) endArmorFx(level,entity);
    }

    private static void endArmorFx(ServerLevel level, LivingEntity entity){
        Vec3 at=entity.position();
        // The zero duration and zero seed separate this closing packet from the aura packets sent
        // by wearArmor.
        fx(level,at,new LavaMagicFxPacket(4,entity.getId(),-1,at,at,0,
                entity.getBbWidth(),entity.getBbHeight(),0));
    }

    /** The striker of a live, non-expired armor wearer, or null. */
    @Nullable
    private static Striker armorOf(LivingEntity entity){
        if(ARMORS.isEmpty()) return null;
        Armor armor=ARMORS.get(entity.getUUID());
        if(armor==null||armor.entity!=entity) return null;
        // Expiry is inclusive: the armor still counts on the tick equal to until.
        if(entity.level().getGameTime()>armor.until) return null; // expired: the ticker cleans up
        return armor.striker;
    }

    private static void tickArmors(MinecraftServer server){
        if(ARMORS.isEmpty()) return;
        Iterator<Armor> it=ARMORS.values().iterator();
        while(it.hasNext()){
            Armor armor=it.next();
            LivingEntity entity=armor.entity;
            // Only this server's wearers are checked. An entry ends when its entity dies, is
            // removed or passes until, and a closing effect is sent.
            if(entity.level().getServer()==server
                    &&(!entity.isAlive()
                    ||entity.isRemoved()
                    ||entity.level().getGameTime()>armor.until)){
                it.remove();
                if(entity.level() instanceof ServerLevel level) endArmorFx(level,entity);
            }
        }
    }

    /** A direct player or mob attack whose attacker is a living entity. */
    private static boolean melee(DamageSource source){
        Entity attacker=source.getEntity();
        // Requiring the direct entity to be the attacker excludes projectiles and other indirect
        // hits, even from living sources.
        return attacker instanceof LivingEntity
                && source.getDirectEntity()==attacker
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK));
    }

    // ======================================================================
    //  Incoming-damage hook
    // ======================================================================
    public static void onIncomingDamage(LivingIncomingDamageEvent event){
        // Skips all work when no one wears armor, since both branches need a wearer.
        if(ARMORS.isEmpty()) return;
        LivingEntity victim=event.getEntity();
        if(!(victim.level() instanceof ServerLevel level)) return;
        NightmareLavaMagicConfig.MagmaArmor cfg=cfg().MagmaArmor;
        DamageSource source=event.getSource();
        // The victim wears magma armor: fire immunity cancels fire damage, and a
        // living melee attacker takes retaliation scaled by the wearer's power.
        Striker worn=armorOf(victim);
        if(worn!=null){
            // Cancelled fire damage returns at once, so it triggers neither retaliation nor bonus
            // fire.
            if(cfg.fireImmunity&&source.is(DamageTypeTags.IS_FIRE)){
                event.setCanceled(true);
                victim.clearFire();
                return;
            }
            if(melee(source)&&source.getEntity() instanceof LivingEntity attacker
                    &&attacker!=victim&&cfg.retaliationDamage>0){
                // Retaliation is the configured damage times the wearer's scale, for example 8 ×
                // 1.5 = 12. It is queued and dealt at the start of the next tickAll, not inside
                // this event.
                PENDING.add(new Pending(worn,attacker,cfg.retaliationDamage*worn.scale(),cfg.retaliationBurnSeconds));
                Vec3 at=attacker.getBoundingBox().getCenter();
                fx(level,at,new LavaMagicFxPacket(5,victim.getId(),
                        attacker.getId(),at,victim.getBoundingBox().getCenter(),0,1.0f,0.0f,
                        attacker.getId()*13L+level.getGameTime()));
                level.playSound(null,at.x,at.y,at.z,SoundEvents.LAVA_EXTINGUISH,SoundSource.PLAYERS,0.8f,1.2f);
            }
        }
        // Bonus melee fire: a melee attacker wearing magma armor adds fire damage to its strike.
        if(melee(source)&&source.getEntity() instanceof LivingEntity attacker&&attacker!=victim){
            Striker strike=armorOf(attacker);
            if(strike!=null&&cfg.meleeBonus>0&&event.getAmount()>0){
                // The bonus is the incoming amount times meleeBonus, for example 10 × 0.3 = 3, and
                // it is not multiplied by the wearer's scale.
                PENDING.add(new Pending(strike,victim,event.getAmount()*cfg.meleeBonus,cfg.meleeBurnSeconds));
                Vec3 at=victim.getBoundingBox().getCenter();
                fx(level,at,new LavaMagicFxPacket(5,attacker.getId(),victim.getId(),
                        at,attacker.getBoundingBox().getCenter(),0,1.4f,1.0f,victim.getId()*29L+level.getGameTime()));
                level.playSound(null,at.x,at.y,at.z,SoundEvents.FIRECHARGE_USE,SoundSource.PLAYERS,0.8f,0.7f);
            }
        }
    }

    private static void runPending(){
        if(PENDING.isEmpty()) return;
        // The queue is copied and cleared first. Hits dealt here can raise new damage events that
        // add to PENDING for the next tick without disturbing this loop.
        List<Pending> batch=new ArrayList<>(PENDING);
        PENDING.clear();
        for(Pending pending:batch){
            // A queued hit is dropped if its target or the striker's caster died in the meantime.
            if(pending.target().isAlive()&&pending.striker().caster().isAlive()){
                pending.striker().hitRaw(pending.target(),pending.total());
                ignite(pending.target(),pending.burnSeconds());
            }
        }
    }

    // ======================================================================
    //  Aim point + per-tick driver
    // ======================================================================
    /** Where the entity's line of sight ends within {@code range}, as computed by {@link GravityMagic#aimPoint}. */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity entity, double range){
        return GravityMagic.aimPoint(level,entity,range);
    }

    public static void tickAll(MinecraftServer server){
        // Queued hits from the previous tick land before any ability advances. Armor expiry is
        // checked last, after this tick's damage.
        runPending();
        tickFists(server);
        tickFlows(server);
        tickPools(server);
        tickVolcanoes(server);
        tickEruptions(server);
        tickArmors(server);
    }

    /**
     * Drops all state at once without sending closing effects for armor.
     */
    public static void clear(){
        FISTS.clear();
        FLOWS.clear();
        POOLS.clear();
        VOLCANOES.clear();
        ERUPTIONS.clear();
        ARMORS.clear();
        PENDING.clear();
    }

    // ---- state records ----
    private static final class Fist{
        final ServerLevel level; final Striker striker; final Vec3 dir; final double speed, range; final long seed;
        /**
         * Current position and distance flown, both advanced by tickFists.
         */
        Vec3 pos; double traveled;
        Fist(ServerLevel level, Striker striker, Vec3 pos, Vec3 dir, double speed, double range, long seed){
            this.level=level; this.striker=striker; this.pos=pos; this.dir=dir; this.speed=speed; this.range=range; this.seed=seed;
        }
    }

    private static final class Flow{
        final ServerLevel level; final Striker striker; final Vec3 origin, dir; final double halfWidth, length; final int duration; final long start;
        /**
         * Entity ids already damaged by this flow.
         */
        final Set<Integer> hit=new HashSet<>();
        Flow(ServerLevel level, Striker striker, Vec3 origin, Vec3 dir, double halfWidth, double length, int duration, long start){
            this.level=level; this.striker=striker; this.origin=origin; this.dir=dir; this.halfWidth=halfWidth;
            this.length=length; this.duration=duration; this.start=start;
        }
    }

    private record Pool(ServerLevel level, Striker striker, Vec3 center, double radius, long start, long until){}

    private static final class Volcano{
        final ServerLevel level; final Striker striker; final Vec3 vent, center; final double radius; final int fall;
        /**
         * impacts is filled as each fist launches. hits counts impacts per entity id across the
         * whole barrage.
         */
        final long[] landAt; final Vec3[] impacts; final Map<Integer,Integer> hits=new HashMap<>();
        /**
         * Seeded from the cast seed, so impact picks follow a fixed sequence for a given seed and
         * world state.
         */
        final RandomSource random; final long seed;
        /**
         * Counters with landed ≤ launched ≤ landAt.length. Both only move forward.
         */
        int launched, landed;
        Volcano(ServerLevel level, Striker striker, Vec3 vent, Vec3 center, double radius, int fall, long[] landAt, long seed){
            this.level=level; this.striker=striker; this.vent=vent; this.center=center; this.radius=radius;
            this.fall=fall; this.landAt=landAt; this.impacts=new Vec3[landAt.length];
            this.random= RandomSource.create(seed); this.seed=seed;
        }
    }

    private record Eruption(ServerLevel level, Striker striker, Vec3 center, long at, long seed){}

    private static final class Armor{
        /**
         * until is the last game tick the armor counts, and nextFx is the earliest tick for the
         * next aura packet; it starts at 0, so the first call sends one.
         */
        final LivingEntity entity; Striker striker; long until, nextFx;
        Armor(LivingEntity entity, Striker striker){this.entity=entity; this.striker=striker;}
    }
}
