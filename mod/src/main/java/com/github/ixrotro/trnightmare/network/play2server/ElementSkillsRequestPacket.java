/*
 * Client-to-server request naming one element, which the server turns into granted skills for the
 * sender, but only if it matches the element stored in the sender's Nightmare capability. handle
 * queues the work on the game thread, assignElementAndSkills learns and announces the element's
 * resistance and fills a list with its extra skill, handle then learns and announces each listed
 * skill, and TensuraSkillCompat.sync finally pushes the result to the client. The element travels
 * as its enum ordinal, so both sides need the same constant order.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public class ElementSkillsRequestPacket implements CustomPacketPayload {

    public static final Type<ElementSkillsRequestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "element_skills_request"));
    /**
     * Encodes the element as a VarInt of its ordinal; e.g. the fourth constant is written as 3 and
     * read back as values()[3]. A number outside the array throws ArrayIndexOutOfBoundsException
     * while decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ElementSkillsRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.nightmareElemental.ordinal()); // Write the ordinal of the enum
    },
            (buf) -> new ElementSkillsRequestPacket(NightmareElemental.values()[buf.readVarInt()]) // Read the ordinal and map it back to the enum
    );

    private final NightmareElemental nightmareElemental;

    /**
     * Same ordinal layout as STREAM_CODEC, for callers that decode from a plain FriendlyByteBuf.
     */
    public ElementSkillsRequestPacket(FriendlyByteBuf buf) {
        this.nightmareElemental = NightmareElemental.values()[buf.readVarInt()]; // Read the ordinal and map it back to the enum
    }

    public ElementSkillsRequestPacket(NightmareElemental nightmareElemental) {
        this.nightmareElemental = nightmareElemental;
    }

    /**
     * Mirrors the STREAM_CODEC encoder; both must change together if the layout changes.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeVarInt(this.nightmareElemental.ordinal()); // Write the ordinal of the enum
    }

    public void handle(IPayloadContext  ctx) {
        ctx.enqueueWork(() -> {
            // The cast relies on this payload being handled on the server side.
            ServerPlayer serverPlayer = (ServerPlayer) ctx.player(); // Gebe den Spieler ab, der die Anfrage gestellt hat
            if (serverPlayer != null) {
                // Debugging: NachrichtSKILLs-Request vom Spieler empfangen
                System.out.println("Server received packet from: " + serverPlayer.getName().getString());
                System.out.println("Random element: " + this.nightmareElemental);

                // Füge die Fähigkeiten hinzu
                NightmarePlayerCapability.getFrom(serverPlayer).ifPresent(capability -> {
                    // Only the element the server assigned to this player grants its skills.
                    if (capability.getElement() != this.nightmareElemental) return;
                    System.out.println("Assigning skills for random element: " + this.nightmareElemental);



                    // Filled by assignElementAndSkills; for BATTLE and FANTASY it stays empty, so
                    // those elements get only their resistance and no further acquire messages.
                    List<TensuraSkill> skillList = new ArrayList<>();
                    assignElementAndSkills(serverPlayer, skillList, this.nightmareElemental);
                    SkillStorage storage = SkillAPI.getSkillsFrom(serverPlayer);
                    for (TensuraSkill skill : skillList) {
                        // Unlike getOrLearn, learnSkill is called here without first checking
                        // whether the skill is present, and the gold acquire message is shown for
                        // every listed skill.
                        storage.learnSkill(skill);
                        serverPlayer.displayClientMessage(Component.translatable("tensura.skill.acquire", skill.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                    }
                    // Called once after the loop so the client is synced with every skill learned
                    // above.
                    TensuraSkillCompat.sync(serverPlayer);
                });
            }
        });
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }




    // Hilfsmethode: Weist ein Element und zugehörige Fähigkeiten zu
    public static void assignElementAndSkills(Player player, List<TensuraSkill> list, NightmareElemental nightmareElemental) {
        ManasSkillInstance resistanceSkill;

        switch (nightmareElemental) {
            case FLAME:
                resistanceSkill = getOrLearn(player, ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
                // Mastery is set after getOrLearn, so a resistance the player already owned is
                // reset to 0 as well.
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                list.add(ExtraSkills.FLAME_MANIPULATION.get());
                break;

            case WATER:
                resistanceSkill = getOrLearn(player, ResistanceSkills.WATER_ATTACK_RESISTANCE.get());
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                list.add(ExtraSkills.WATER_MANIPULATION.get());
                break;

            case WIND:
                resistanceSkill = getOrLearn(player, ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                list.add(ExtraSkills.WIND_MANIPULATION.get());
                break;

            case EARTH:
                resistanceSkill = getOrLearn(player, ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                list.add(ExtraSkills.EARTH_MANIPULATION.get());
                break;


            case DARKNESS:
                resistanceSkill = getOrLearn(player, ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                list.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
                break;

            case LIGHT:
                resistanceSkill = getOrLearn(player, ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                list.add(ExtraSkills.MAGIC_LIGHT_TRANSFORM.get());
                break;

            case SPACE:
                resistanceSkill = getOrLearn(player, ResistanceSkills.SPATIAL_ATTACK_RESISTANCE.get());
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                list.add(ExtraSkills.SPATIAL_MANIPULATION.get());
                break;

            case BATTLE:
                resistanceSkill = getOrLearn(player, ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                break;

            case FANTASY:
                resistanceSkill = getOrLearn(player, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
                resistanceSkill.setMastery(0);
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", resistanceSkill.getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                break;

            default:
                // Any element without a case here throws before anything is learned, announced or
                // added to the list.
                throw new IllegalArgumentException("Invalid random element: " + nightmareElemental);
        }
    }

    /**
     * Returns the player's instance of skill, learning it first when absent; storage.getSkill must
     * then hold a value, otherwise Optional.get throws NoSuchElementException.
     */
    private static ManasSkillInstance getOrLearn(Player player, TensuraSkill skill) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(skill).isEmpty()) {
            storage.learnSkill(skill);
        }
        return storage.getSkill(skill).get();
    }
}
