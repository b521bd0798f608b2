/*
 * Per-player store of the chosen NightmareElemental, a spirit flag and three counters, attached to
 * players and exchanged with clients. Static helpers look the capability up on a player and, on
 * the server only, send it in a SyncPlayerCapabilityPacket to the player and everyone tracking it.
 * State persists through serializeNBT and deserializeNBT, which the clone handler also uses to
 * carry data to a new player entity. The owner reference is not written to the tag.
 */
package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.SyncPlayerCapabilityPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NightmarePlayerCapability implements INightmarePlayerCapability, INBTSerializable<CompoundTag> {

    public static final Capability<INightmarePlayerCapability> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {
    });

    /**
     * This field is not serialized, so it stays null on a fresh or cloned instance until setOwner
     * is called.
     */
    private Player owner;
    private NightmareElemental element;

    private boolean isSpirit;
    private int lightningStrikes;
    private int soulQuality;
    private int currentUltimates;


    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> e) {
        // This handler and NightmareCapabilities.attachCapabilities use the same ID, and the
        // containsKey check keeps the handler that runs second from adding a duplicate provider.
        if (e.getObject() instanceof Player && !e.getCapabilities().containsKey(NightmareCapabilities.ID)) {
            e.addCapability(NightmareCapabilities.ID, new NightmarePlayerCapabilityProvider());
        }
    }

    // ── Accessors ────────────────────────────────────────────────────────

    public static LazyOptional<INightmarePlayerCapability> getFrom(Player player) {
        LazyOptional<INightmarePlayerCapability> lazyCap = player.getCapability(CAPABILITY);
        return lazyCap;
    }

    public static void sync(Player player) {
        // Client-side player objects fall through this check, so a call made on either side sends
        // only from the server.
        if (player instanceof ServerPlayer serverPlayer) {
            getFrom(serverPlayer).ifPresent(cap ->
                    NightmareNetwork.sendToAllTrackingAndSelf(
                            new SyncPlayerCapabilityPacket(cap, serverPlayer.m_19879_()), serverPlayer));
        }
    }

    public static void checkForFirstLogin(Player entity) {
        if (entity instanceof ServerPlayer player) {
            getFrom(player).ifPresent(cap -> {
            });
        }
    }

    @Override
    public void setElement(NightmareElemental element) {
        this.element = element;
    }

    @Override
    public NightmareElemental getElement() {
        return element;
    }

    // ── INBTSerializable

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        // The element key is written only when an element is set, so a player with none produces a
        // tag without it; the flag and the three counters are always written.
        if (element != null)
            tag.m_128359_("element", element.name());
        tag.m_128379_("isSpirit", isSpirit);
        tag.m_128405_("lightningStrikes", lightningStrikes);
        tag.m_128405_("soulQuality", soulQuality);
        tag.m_128405_("currentUltimates", currentUltimates);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        // A tag without an element key leaves the current element untouched rather than clearing
        // it. A stored name that NightmareElemental.valueOf rejects sets the element to null
        // instead of failing the whole load.
        if (tag.m_128441_("element")) {
            try {
                element = NightmareElemental.valueOf(tag.m_128461_("element"));
            } catch (IllegalArgumentException ex) {
                element = null;
            }
        }
        // The flag and counters are read unconditionally, from the same keys that serializeNBT
        // writes.
        isSpirit = tag.m_128471_("isSpirit");

        lightningStrikes = tag.m_128451_("lightningStrikes");
        soulQuality = tag.m_128451_("soulQuality");
        currentUltimates = tag.m_128451_("currentUltimates");
    }

    public Player getOwner() {
        return owner;
    }

    public boolean isSpirit() {
        return isSpirit;
    }

    public int getLightningStrikes() {
        return lightningStrikes;
    }

    public int getSoulQuality() {
        return soulQuality;
    }

    public int getCurrentUltimates() {
        return currentUltimates;
    }


    public void setOwner(Player owner) {
        this.owner = owner;
    }


    public void setSpirit(boolean spirit) {
        this.isSpirit = spirit;
    }

    /**
     * Values are stored as given, with no range check; a negative count, for example, is written
     * to the tag unchanged.
     */
    public void setLightningStrikes(int lightningStrikes) {
        this.lightningStrikes = lightningStrikes;
    }

    public void setSoulQuality(int soulQuality) {
        this.soulQuality = soulQuality;
    }

    public void setCurrentUltimates(int currentUltimates) {
        this.currentUltimates = currentUltimates;
    }


}
