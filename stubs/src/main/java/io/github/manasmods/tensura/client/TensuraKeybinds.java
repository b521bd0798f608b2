// Stand-in for Tensura's TensuraKeybinds: the key mappings, what pressing an ability key or the race ability key does, and the wheel turned while one is down.
package io.github.manasmods.tensura.client;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.network.c2s.RequestRaceAbilityPacket;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TensuraKeybinds {
    public static final KeyMapping NEXT_ABILITY_MODE = new KeyMapping("key.tensura.next_ability_mode", 86, "key.category.tensura");
    public static final KeyMapping PREVIOUS_ABILITY_MODE = new KeyMapping("key.tensura.previous_ability_mode", 66, "key.category.tensura");
    /** The ability keys, one per slot of the active preset: slot 0 is key.tensura.ability_1. */
    public static final KeyMapping[] ABILITY_KEYS = {new KeyMapping("key.tensura.ability_1", 90, "key.category.tensura"),
            new KeyMapping("key.tensura.ability_2", 88, "key.category.tensura"), new KeyMapping("key.tensura.ability_3", 67, "key.category.tensura")};
    /** The race ability key: the player's race uses its ability (a dragon's flight, a mimic's hiding). */
    public static final KeyMapping RACE_ABILITY = new KeyMapping("key.tensura.race_ability", 82, "key.category.tensura");
    private static final boolean[] HELD = new boolean[ABILITY_KEYS.length];

    private TensuraKeybinds() {}

    /** Tensura's client loading: its key mappings registered, the ability keys read each client tick. */
    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> {
            for (KeyMapping key : ABILITY_KEYS) event.register(key);
            event.register(NEXT_ABILITY_MODE);
            event.register(PREVIOUS_ABILITY_MODE);
            event.register(RACE_ABILITY);
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> onClientTick());
        NeoForge.EVENT_BUS.addListener(InputEvent.MouseScrollingEvent.class, TensuraKeybinds::onScroll);
    }

    /** While ability keys are down the wheel scrolls their skills (the scroll packet to the server), not the hotbar. */
    private static void onScroll(InputEvent.MouseScrollingEvent event) {
        var player = Minecraft.getInstance().player;
        for (int slot = 0; slot < ABILITY_KEYS.length; slot++) {
            if (!ABILITY_KEYS[slot].isDown() || player == null) continue;
            event.setCanceled(true);
            AbilitySlot ability = TensuraStorages.getAbilityFrom(player).getAbilitySlot(slot);
            if (ability.getSkill() != null) SkillAPI.skillScrollPacket(ability.getSkill().getRegistryName(), ability.getMode(), event.getScrollDeltaY());
        }
    }

    /** A press (a click, or the key going down) presses its slot; the key up releases it. A race ability press asks the server. */
    private static void onClientTick() {
        while (RACE_ABILITY.consumeClick()) {
            if (Minecraft.getInstance().player != null) PacketDistributor.sendToServer(new RequestRaceAbilityPacket());
        }
        for (int slot = 0; slot < ABILITY_KEYS.length; slot++) {
            if (!HELD[slot] && (ABILITY_KEYS[slot].consumeClick() || ABILITY_KEYS[slot].isDown())) {
                HELD[slot] = true;
                onAbilityPressed(slot);
            }
            if (HELD[slot] && !ABILITY_KEYS[slot].isDown()) {
                HELD[slot] = false;
                onAbilityReleased(slot);
            }
        }
    }

    private static void send(int slot, boolean pressed) {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        AbilitySlot ability = TensuraStorages.getAbilityFrom(player).getAbilitySlot(slot);
        ManasSkill skill = ability.getSkill();
        if (skill == null) return;
        if (pressed) SkillAPI.skillActivationPacket(skill.getRegistryName(), slot, ability.getMode());
        else SkillAPI.skillReleasePacket(skill.getRegistryName(), slot, ability.getMode());
    }

    public static void onAbilityPressed(int slot) { send(slot, true); }
    public static void onAbilityReleased(int slot) { send(slot, false); }
}
