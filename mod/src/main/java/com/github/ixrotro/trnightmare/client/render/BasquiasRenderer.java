/*
 * Draws every Basquias form through VFX layers. render reads the entity's age, fade alpha,
 * direction, scale and time since its last action, then a switch on form() builds that form's
 * layers relative to the entity's interpolated position. Armor and octo use the owner's
 * interpolated position and body facing, and thorns do too when an owner is present. Most forms
 * end with a morph burst at burstAt, sized per form, plus a second burst while dissolving. Thorns,
 * cases without an owner and the default case clear the burst, and all layers are emitted once at
 * the end.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.BasquiasConfig;
import com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Renderer de formas/ataques de Basquiás — cada forma dispara capas VFX por su propio estado. */
public class BasquiasRenderer extends EntityRenderer<BasquiasEntity> {

    /**
     * World up, used by bladePlane to build the plane of the blades.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    public BasquiasRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(BasquiasEntity entity, Frustum frustum, double camX,
                                double camY, double camZ) {
        return true; // los efectos se extienden mucho más allá del bbox
    }

    @Override
    public ResourceLocation getTextureLocation(BasquiasEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(BasquiasEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.age(partialTick);
        float alpha = entity.alpha(partialTick);
        Vec3 pos = entity.getPosition(partialTick);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 dir = entity.dir();
        long seed = entity.getId();
        float scale = entity.scale();
        float since = entity.sinceAction(partialTick);
        LivingEntity owner = entity.ownerClient();
        BasquiasConfig cfg = BasquiasConfig.get();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // By default the burst sits at the entity itself; the armor and octo cases move it onto
        // the owner.
        Vec3 burstAt = Vec3.ZERO;
        float burstSize = 1.2F;
        // Each case may clear this to skip the morph burst at the end.
        boolean burst = true;

        switch (entity.form()) {
            // The spear has three states: hovering (state 1 means gathering), state 2 firing a
            // beam, and any other state meaning in flight.
            case SPEAR -> {
                Vec3 bladePlane = bladePlane(dir);
                if (entity.hovering()) {
                    boolean gathering = entity.state() == 1;
                    // The grip is pushed back along dir, by 0.6 × scale while gathering and 0.5 ×
                    // scale otherwise; with scale 2 that is 1.2 or 1.0 blocks.
                    Vec3 grip = dir.scale(-scale * (gathering ? 0.6 : 0.5));
                    // While gathering, intensity is 0.4 + 0.6 × flow, so a flow of 0.5 gives 0.7;
                    // otherwise it is a flat 0.5.
                    VFXHelper.Firing.basquiasSpear(layers, null, cam, grip, dir, bladePlane, scale, age,
                            alpha, gathering ? 0.4F + 0.6F * entity.flow() : 0.5F);
                    burstSize = 0.9F;
                } else if (entity.state() == 2) {
                    // el rayo sale del centro del anillo de la lanza; el ancho crece con flow
                    Vec3 grip = dir.scale(-scale * 0.6);
                    VFXHelper.Firing.basquiasSpear(layers, null, cam, grip, dir, bladePlane, scale, age,
                            alpha, 1.0F);
                    // Built from the same grip as the spear drawn just above, so the beam starts
                    // inside the drawn ring.
                    Vec3 origin = VFXHelper.Firing.basquiasRingCenter(grip, dir, scale);
                    // For example, a beamWidth of 1 gives a width of 0.5 at flow 0 and 1.0 at flow
                    // 1.
                    float width = (float) cfg.beamWidth * (0.5F + 0.5F * entity.flow());
                    // point() is a world position, so it is made relative to pos like every other
                    // VFX coordinate.
                    VFXHelper.Firing.basquiasBeam(layers, null, cam, origin, entity.point().subtract(pos),
                            age, cfg.beamDuration, width, entity.flow(), seed);
                    burstSize = 1.0F;
                } else {
                    // en vuelo: lanza adelantada y estela detrás
                    Vec3 grip = dir.scale(-scale * 0.78);
                    VFXHelper.Firing.basquiasSpear(layers, null, cam, grip, dir, bladePlane, scale, age,
                            alpha, 1.0F);
                    // The trail width is 12% of scale and fades with the same alpha as the spear.
                    VFXHelper.Firing.basquiasTrail(layers, null, cam, localTrail(entity, pos),
                            scale * 0.12F, alpha);
                    // In flight the burst grows with the spear: scale × 0.4.
                    burstSize = scale * 0.4F;
                }
            }
            case GUARDIAN -> {
                // Both state and the time since the last action are passed to the guardian effect.
                VFXHelper.Firing.basquiasGuardian(layers, null, cam, Vec3.ZERO, dir, age, scale,
                        entity.state(), since, alpha, seed);
                // barra de vida sobre la corona, solo con daño
                if (entity.health() < 0.999F) {
                    // The bar is drawn 0.55 × scale above the entity and is 2 wide.
                    VFXHelper.Firing.chastiefolHealthBar(layers, null, cam,
                            new Vec3(0.0, scale * 0.55, 0.0), 2.0F, entity.health(), alpha);
                }
                burstSize = scale * 0.5F;
            }
            case YGGDRA_ARMOR -> {
                // Without an owner nothing is drawn for the armor and the burst is skipped; break
                // leaves the switch.
                if (owner == null) { burst = false; break; }
                // The torso point is 55% up the owner's height, relative to this entity.
                Vec3 torso = owner.getPosition(partialTick).add(0.0, owner.getBbHeight() * 0.55, 0.0)
                        .subtract(pos);
                // The swipe is drawn only during the first CLAW_TICKS after an action; state 0
                // swipes one way (1) and any other state the other way (-1).
                if (since < BasquiasEntity.CLAW_TICKS) {
                    VFXHelper.Firing.basquiasClawSwipe(layers, null, cam, torso,
                            BasquiasEntity.bodyForward(owner, partialTick),
                            entity.state() == 0 ? 1 : -1, since, BasquiasEntity.CLAW_TICKS, alpha);
                }
                burstAt = torso; burstSize = 1.5F;
            }
            case MOON_ROSE -> {
                // Neither value is clamped here: grow passes 1 after ROSE_GROW_TICKS and bloom is
                // negative before that; at age = ROSE_GROW_TICKS, grow is 1 and bloom is 0.
                float grow = age / BasquiasEntity.ROSE_GROW_TICKS;
                float bloom = (age - BasquiasEntity.ROSE_GROW_TICKS) / BasquiasEntity.ROSE_BLOOM_TICKS;
                VFXHelper.Firing.basquiasMoonRose(layers, null, cam, Vec3.ZERO, dir, age, scale,
                        grow, bloom, alpha, seed);
                // gota del núcleo de la rosa hasta el objetivo
                Entity victim = entity.targetEntity();
                // The drop is drawn while dropPhase is below 2, which is up to 2 × DRIP_TICKS
                // after the action, and only when a target exists.
                float dropPhase = since / BasquiasEntity.DRIP_TICKS;
                if (victim != null && dropPhase < 2.0F) {
                    // The core is computed with the same age, scale and grow as the rose, so the
                    // drop leaves the drawn core.
                    Vec3 core = VFXHelper.Firing.basquiasRoseCore(Vec3.ZERO, dir, age, scale, grow);
                    Vec3 target = victim.getPosition(partialTick)
                            .add(0.0, victim.getBbHeight() * 0.6, 0.0).subtract(pos);
                    // Its seed mixes id × 7 with actionTick, so each drip is seeded differently.
                    VFXHelper.Firing.basquiasDrop(layers, null, cam, core, target, dropPhase, alpha,
                            seed * 7L + entity.actionTick());
                }
                burstSize = 2.0F;
            }
            case DEATH_THORN -> {
                // una vine por objetivo (o por count()); con owner brotan del cuerpo, si no de una
                // raíz fija. Las que no tienen objetivo vivo quedan en un anclaje suelto.
                int[] hits = entity.thornTargets();
                // The slot count is the larger of the target list and count(), and every per-vine
                // array is sized to it; elbows exist only when there is an owner.
                int slots = Math.max(hits.length, entity.count());
                Vec3[] tips = new Vec3[slots];
                Vec3[] elbows = (owner != null) ? new Vec3[slots] : null;
                Vec3[] strikes = new Vec3[slots];
                boolean[] connected = new boolean[slots];
                Vec3 bodyOrigin = (owner != null) ? owner.getPosition(partialTick).subtract(pos) : Vec3.ZERO;
                // The owner's interpolated body yaw is converted from degrees to radians for
                // thornSprout.
                float bodyYaw = (owner != null)
                        ? Mth.rotLerp(partialTick, owner.yBodyRotO, owner.yBodyRot) * (float) (Math.PI / 180.0)
                        : 0.0F;
                for (int i = 0; i < slots; i++) {
                    if (elbows != null) {
                        Vec3 sprout = BasquiasEntity.thornSprout(i, slots, bodyYaw);
                        elbows[i] = sprout;
                        // Each tip sits 60% up the owner's body, pushed out along its sprout
                        // direction by 45% of the owner's width.
                        tips[i] = bodyOrigin.add(0.0, owner.getBbHeight() * 0.6, 0.0)
                                .add(sprout.scale(owner.getBbWidth() * 0.45));
                    } else {
                        tips[i] = BasquiasEntity.thornRoot(seed, i, scale); // sin owner: raíz fija
                    }
                    // A slot past the end of the target list, or holding a negative id, has no
                    // entity to resolve.
                    Entity hit = i < hits.length && hits[i] >= 0 ? entity.level().getEntity(hits[i]) : null;
                    // Dead or missing targets fall back to a loose anchor; connected marks only
                    // the vines that reach a live target.
                    if (hit != null && hit.isAlive()) {
                        strikes[i] = hit.getPosition(partialTick).add(0.0, hit.getBbHeight() * 0.5, 0.0)
                                .subtract(pos);
                        connected[i] = true;
                    } else {
                        strikes[i] = BasquiasEntity.thornLoose(seed, i, scale); // anclaje fijo de respaldo
                    }
                }
                VFXHelper.Firing.basquiasDeathThorn(layers, null, cam, Vec3.ZERO, tips, elbows, strikes,
                        connected, age, BasquiasEntity.THORN_ERUPT, BasquiasEntity.THORN_HOLD,
                        BasquiasEntity.THORN_WITHDRAW, scale, alpha, seed);
                // Thorns never draw the morph burst.
                burst = false;
            }
            case EMERALD_OCTO -> {
                // Without an owner the octo draws nothing and skips the burst.
                if (owner == null) { burst = false; break; }
                Vec3 body = owner.getPosition(partialTick).subtract(pos);
                // latigazo hacia el objetivo, si lo hay
                Entity victim = entity.targetEntity();
                Vec3 drop = (victim != null)
                        ? victim.getPosition(partialTick).add(0.0, victim.getBbHeight() * 0.5, 0.0)
                                .subtract(pos) : null;
                // A dropPhase of -1 is passed when there is no victim, together with a null drop
                // point.
                float dropPhase = (victim != null) ? since / BasquiasEntity.LASH_TICKS : -1.0F;
                // cobertura del capullo: crece con la edad y se reduce al disolverse
                float cocoon = Math.min(age / BasquiasEntity.OCTO_WRAP_TICKS, 1.0F - entity.dissolve(partialTick));
                VFXHelper.Firing.basquiasOcto(layers, null, cam, body,
                        BasquiasEntity.bodyForward(owner, partialTick), owner.getBbHeight(), age,
                        entity.count(), entity.cocoon(), cocoon, entity.state(),
                        dropPhase, drop, 1.0F, seed);
                // The burst is centred 60% up the owner's body.
                burstAt = body.add(0.0, owner.getBbHeight() * 0.6, 0.0); burstSize = 1.4F;
            }
            default -> burst = false;
        }

        if (burst) {
            // The first burst is animated by the entity's age.
            VFXHelper.Firing.basquiasMorph(layers, null, cam, burstAt, age, burstSize, 1.0F, seed);
            // The second burst is animated by dissolve × 14 and seeded with seed + 1, so it does
            // not repeat the first.
            if (entity.dissolving()) {
                // segundo destello mientras se disuelve
                VFXHelper.Firing.basquiasMorph(layers, null, cam, burstAt,
                        entity.dissolve(partialTick) * 14.0F, burstSize, 1.0F, seed + 1);
            }
        }
        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    /** Estela en coordenadas relativas a `pos`. */
    private static Vec3[] localTrail(BasquiasEntity entity, Vec3 pos) {
        // The returned array is rewritten in place, turning each point into an offset from pos.
        Vec3[] trail = entity.trailPoints(pos);
        for (int i = 0; i < trail.length; i++) trail[i] = trail[i].subtract(pos);
        return trail;
    }

    /** Vertical proyectada perpendicular a `dir` — plano de las hojas; degenerado (dir≈±Y) -> X. */
    private static Vec3 bladePlane(Vec3 dir) {
        // Removes the part of up that lies along dir (dir.y equals dir · UP); dir (1,0,0) gives
        // (0,1,0), while dir (0,1,0) gives zero and falls back to X.
        Vec3 side = UP.subtract(dir.scale(dir.y));
        return side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
    }
}
