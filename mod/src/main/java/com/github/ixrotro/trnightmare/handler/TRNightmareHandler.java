/*
 * Restricts a client mod by the local account's profile id and the server being joined. On each
 * client login, onClientJoin compares the id with one hard-coded banned id. On a match it writes a
 * line to a local log, shows a chat message, clears the class's non-final static fields by
 * reflection and queues a client stop, in that order; otherwise control passes to
 * startSecurityMonitor. checkMonitorThread waits, then accepts the player if the id is whitelisted
 * locally or remotely or the server address is listed, and otherwise logs and shuts down the same
 * way.
 */
package com.github.ixrotro.trnightmare.handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public class TRNightmareHandler {

    private static final boolean RELEASED = true;

    /**
     * Compared as exact strings against the client's stored server address, so a host only matches
     * an entry written with the same port.
     */
    private static final List<String> ALLOWED_SERVERS = List.of(
            "203.0.113.10:25550",
            "203.0.113.10:25552",
            "203.0.113.20:2042",
            "203.0.113.10:25559",
            "203.0.113.30:19710",
            "play.server-one.example:25560",
            "play.server-one.example:25564",
            "server-two.example"
    );

    /**
     * Checked after the allow list, so an address present in both is still rejected.
     */
    private static final List<String> BANNED_SERVERS = List.of(
            "203.0.113.40:25588"
    );

    /**
     * Checked before remoteCheck in checkMonitorThread, so a listed id never causes a network
     * request.
     */
    private static final Set<UUID> ALLOWED_UUIDS = Set.of(
            UUID.fromString("d88df77a-ac16-48c8-84d1-471980c2cebf"),
            UUID.fromString("4941d87e-b8ae-4d3c-a3b9-32f3f24e0214"),
            UUID.fromString("aa5e547e-1498-4986-9179-2a3a2034b062"),
            UUID.fromString("bd353412-dee0-49f5-91da-569656e8ded1"),
            UUID.fromString("7ee73300-fb30-4ed6-8cac-5d2ee3be2046"),
            UUID.fromString("96950736-48a0-4ade-9fbb-4fd75b08cbc5"),
            UUID.fromString("96d19f76-96bf-4b4b-bb4c-df2719389ff5"),
            UUID.fromString("87aeeb5c-8244-4445-8488-9affe3da70cf"),
            UUID.fromString("39215f83-bd4b-4055-9396-b448fc666eb5"),
            UUID.fromString("0c05906c-9ed5-42cc-8f97-6104ec9b9484"),
            UUID.fromString("63fddc87-dc5c-4972-b5b0-a44483a21bd3"),
            UUID.fromString("0d9ef2f3-fbdd-43d0-bd34-97e34f941217"),
            UUID.fromString("185c46ea-a1f7-4e17-bd99-dbadf47454e7"),
            UUID.fromString("555150b9-846a-4ccc-b69b-116ab8ab7c5d"),
            UUID.fromString("79cfeefd-d6f8-4452-9fcf-ecd67a51804b"),
            UUID.fromString("eb49a2e5-25a3-4d28-a5df-27ada19fb309"),
            UUID.fromString("d5411952-4b9f-43eb-a84d-690c63c32b35"),
            UUID.fromString("c7a2ecb2-eba8-449d-a189-33f3e6b1c8cf")
    );

    @SubscribeEvent
    public static void onClientJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;

        Minecraft mc = Minecraft.getInstance();
        UUID playerUUID = mc.getUser().getProfileId();

        // Instant ban check for the UUID
        if (playerUUID.equals(UUID.fromString("5d3cffd6-b2d2-46ba-af15-b2032e120ce0"))) {
            // Logged before sendAndExit, so the entry is written even though the client then
            // stops.
            logUnauthorizedAccess(playerUUID, "Banned UUID");
            sendAndExit(mc, "§cAccess denied: You are banned from using this mod.");
            return;
        }

        // Start the security monitor
        startSecurityMonitor(mc, playerUUID);
    }


    /**
     * Example: an address in ALLOWED_SERVERS returns true unless it is also in BANNED_SERVERS; any
     * unlisted address returns false.
     */
    private static boolean isAllowedServer(String ip) {
        return ALLOWED_SERVERS.contains(ip) && !BANNED_SERVERS.contains(ip);
    }

    /**
     * Matches the id case-insensitively against the "banned" and then the "allowed" string arrays,
     * so an id in both is refused. Any failure is caught and treated as not allowed: no network,
     * bad JSON, or a missing array, where the for-each throws on null.
     */
    private static boolean remoteCheck(UUID uuid) {
        try {
            URL url = new URL("https://raw.githubusercontent.com/YOUR_USERNAME/YOUR_REPO/main/whitelist.json");
            InputStreamReader reader = new InputStreamReader(url.openStream());
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            JsonArray banned = json.getAsJsonArray("banned");
            for (JsonElement el : banned) {
                if (uuid.toString().equalsIgnoreCase(el.getAsString())) return false;
            }

            JsonArray allowed = json.getAsJsonArray("allowed");
            for (JsonElement el : allowed) {
                if (uuid.toString().equalsIgnoreCase(el.getAsString())) return true;
            }

            return false;
        } catch (Exception e) {
            System.err.println("Remote auth failed: " + e.getMessage());
            return false;
        }
    }

    private static void disableMod(Minecraft mc) {
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("§cMod disabled: Unauthorized use detected.\nYour ID has been logged."));
        }
        selfDestructMod();
        sleepAndExit(mc);
    }

    private static void sendAndExit(Minecraft mc, String message) {
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(message));
        }
        selfDestructMod();
        sleepAndExit(mc);
    }

    /**
     * The 100 ms pause runs on the calling thread, and an interrupt just cuts it short. mc.execute
     * queues stop on the client's main thread, so this may be called from another thread.
     */
    private static void sleepAndExit(Minecraft mc) {
        try { Thread.sleep(100); } catch (InterruptedException ignored) {}
        mc.execute(mc::stop);
    }

    /**
     * Skips final fields, since reflectively setting a static final field throws. setAccessible
     * comes first so private fields can be written. Failures are printed and swallowed.
     */
    private static void selfDestructMod() {
        try {
            Field[] fields = TRNightmareHandler.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                }
            }
            System.out.println("[TRNightmare] Self-destruct triggered.");
        } catch (Exception e) {
            System.err.println("Failed self-destruct: " + e.getMessage());
        }
    }

    /**
     * The relative path resolves against the working directory. CREATE with APPEND makes the first
     * call create the file and each later call add one timestamped line. IO errors are printed,
     * not thrown.
     */
    private static void logUnauthorizedAccess(UUID uuid, String reason) {
        try {
            Path logPath = Paths.get("trn_logs/unauthorized_access.log");
            Files.createDirectories(logPath.getParent());

            String time = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            String line = String.format("[%s] UUID: %s — %s%n", time, uuid, reason);

            Files.writeString(logPath, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Failed to log unauthorized access: " + e.getMessage());
        }
    }


    private static void startSecurityMonitor(Minecraft mc, UUID uuid) {
        // Does nothing
    }

    /**
     * Blocks its thread for 20 seconds before checking. Either a whitelisted id or an allowed
     * server is enough to pass. getCurrentServer is null in singleplayer, which counts as no
     * allowed server. Any exception, including an interrupt during the sleep, ends the check
     * silently.
     */
    private static void checkMonitorThread(UUID uuid, Minecraft mc) {
        try {
            Thread.sleep(20000); // Wait for 20 seconds after joining

            boolean isWhitelisted = ALLOWED_UUIDS.contains(uuid) || remoteCheck(uuid);
            boolean isOnAllowedServer = mc.getCurrentServer() != null &&
                    isAllowedServer(mc.getCurrentServer().ip);

            if (!isWhitelisted && !isOnAllowedServer) {
                logUnauthorizedAccess(uuid, "Caught by monitor thread");
                disableMod(mc);
            }
        } catch (Exception e) {
        }
    }

}
