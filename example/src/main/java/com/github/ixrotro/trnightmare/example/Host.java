// The start: does the host's part that NeoForge's loader and a Minecraft server would do, and no more.
// It builds the buses, constructs the mod, fires the loading events, starts a server with a level for each dimension
// of the data packs and one player, and dispatches each line of standard input as a command that player types
// (with the start's own lines: as, learn, toggle, race, break, respawn and chat; with --client, also the client's own: key, keydown, keyup, scroll and slot).
package com.github.ixrotro.trnightmare.example;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.teamlapen.vampirism.VampirismMod;
import dev.architectury.platform.hooks.EventBusesHooks;
import dev.architectury.registry.client.level.entity.EntityRendererRegistry;
import io.github.manasmods.manascore.ManasCore;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.network.c2s.RequestAbilityModeChangePacket;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import mezz.jei.library.startup.JeiStarter;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.DataGenerator;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Host {
    /** The mods the loader reports as present beside this one. */
    private static final List<String> PRESENT = List.of("neoforge", "minecraft", "tensura", "manascore", "vampirism",
            "nightmareutils", "ftbchunks", "ftblibrary", "jei", "architectury", "geckolib", "smartbrainlib");
    private static final String END = "\u0000end";
    /** The player who runs the integrated server. */
    private static final String OWNER = "Dev";
    /** The game fills these registries first, in this order, and the rest after them. */
    private static final List<String> FIRST = List.of("sound_event", "fluid", "mob_effect", "attribute",
            "data_component_type", "armor_material", "block", "entity_type", "item");

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(TRNightmare.MODID, modBus);
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    /** The integrated client's own commands, tried before the server's. */
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** The client's screen as last printed: each change of screen prints. */
    private Screen shownScreen;

    public boolean client;

    public static void main(String[] args) throws Exception {
        boolean client = Arrays.asList(args).contains("--client");
        Host host = new Host();
        int data = Arrays.asList(args).indexOf("--data");
        if (data >= 0) {
            if (data + 1 >= args.length) {
                System.out.println("Usage: --data <folder>");
                return;
            }
            host.load(false);
            host.generateData(Path.of(args[data + 1]));
            return;
        }
        host.load(client);
        host.start();
        host.run(new BufferedReader(new InputStreamReader(System.in)));
        host.stop();
    }

    /** The game's data run (--data folder): the mod adds its providers to the generator, which writes their files there. */
    public void generateData(Path folder) {
        DataGenerator generator = new DataGenerator(folder);
        post(modBus, new GatherDataEvent(generator, CompletableFuture.completedFuture(new RegistryAccess.Frozen() {}), true, true));
        generator.run();
        TRNightmare.LOGGER.info("Generated data into {}", folder.toAbsolutePath());
    }

    /** What NeoForge's loader does: construct the mod, subscribe its classes, fire the mod-bus events in order. */
    public void load(boolean client) throws Exception {
        this.client = client;
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ModList.get().addLoaded(TRNightmare.MODID, container);
        PRESENT.forEach(ModList.get()::addLoaded);
        // The game's own blocks and items register when their classes load, before any mod's.
        TRNightmare.LOGGER.debug("Vanilla content: {}, {}", Blocks.AIR, Items.AIR);
        ManasCore.init(modBus);
        Tensura.init(modBus);
        VampirismMod.init(modBus);
        EventBusesHooks.registerModEventBus(TRNightmare.MODID, modBus);
        NeoForgeMod.ATTRIBUTES.register(modBus);
        NeoForgeMod.BIOME_MODIFIER_SERIALIZERS.register(modBus);
        new TRNightmare(modBus, container);
        subscribeAll(client);

        NewRegistryEvent newRegistries = post(modBus, new NewRegistryEvent());
        Set<Registry<?>> registries = new LinkedHashSet<>(BuiltInRegistries.all());
        registries.addAll(List.of(NeoForgeRegistries.ATTACHMENT_TYPES, NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS,
                NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS));
        registries.addAll(newRegistries.getRegistries());
        List<Registry<?>> ordered = new ArrayList<>(registries);
        ordered.sort(Comparator.comparingInt(r -> {
            int index = FIRST.indexOf(r.key().location().getPath());
            return index < 0 ? FIRST.size() : index;
        }));
        for (Registry<?> registry : ordered) post(modBus, new RegisterEvent(registry.key(), registry));
        EntityAttributeCreationEvent attributes = post(modBus, new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        post(modBus, new RegisterSpawnPlacementsEvent()).getEntries().forEach(Host::placeSpawns);
        post(modBus, new RegisterCapabilitiesEvent());
        post(modBus, new RegisterPayloadHandlersEvent());
        post(modBus, new FMLCommonSetupEvent()).runEnqueuedWork();
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER) config.load();
        }
        if (client) loadClient();
        post(modBus, new FMLLoadCompleteEvent()).runEnqueuedWork();
        TRNightmare.LOGGER.info("Registered: {} skills, {} items, {} blocks, {} entity types, {} effects",
                count(registries, "skills"), count(registries, "item"), count(registries, "block"),
                count(registries, "entity_type"), count(registries, "mob_effect"));
    }

    /** What a Minecraft server does when it starts: its levels, its configs, its commands, one player logged in. */
    public void start() {
        // The data packs on the classpath and in the world's datapacks/ folder: the data registries, the levels of their
        // dimensions, the recipes and the reload listeners.
        ResourceManager data = new MultiPackResourceManager(PackType.SERVER_DATA, Host.class.getClassLoader(), Path.of("world", "datapacks"));
        RegistryDataLoader.load(data);
        server = new MinecraftServer(Path.of("."), data);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        server.createLevels();
        server.loadResources();
        ServerLifecycleHooks.setCurrentServer(server);
        post(NeoForge.EVENT_BUS, new ServerAboutToStartEvent(server));
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) config.load();
        }
        post(NeoForge.EVENT_BUS, new ServerStartingEvent(server));
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(server.registryAccess())));
        post(NeoForge.EVENT_BUS, new ServerStartedEvent(server));
        player = login(OWNER);
        if (client) startClient();
    }

    /**
     * A player logs in: the player list takes it (its saved data read back), then PlayerLoggedInEvent fires. The integrated
     * server's owner (Dev) is an operator (level 4); any other player joins as none.
     */
    public ServerPlayer login(String name) {
        ServerPlayer joined = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name),
                ClientInformation.createDefault());
        if (name.equals(OWNER)) joined.setPermissionLevel(4);
        server.getPlayerList().placeNewPlayer(joined);
        post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedInEvent(joined));
        return joined;
    }

    /** A player logs out: PlayerLoggedOutEvent fires, then the player list lets it go (its data saved). */
    public void logout(ServerPlayer online) {
        post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedOutEvent(online));
        server.getPlayerList().remove(online);
    }

    /** The integrated client's loading: its setup and registration events; the entity renderers are made from theirs. */
    private void loadClient() {
        Minecraft minecraft = Minecraft.getInstance();
        post(modBus, new FMLClientSetupEvent()).runEnqueuedWork();
        post(modBus, new RegisterClientExtensionsEvent());
        post(modBus, new RegisterKeyMappingsEvent());
        post(modBus, new RegisterMenuScreensEvent());
        post(modBus, new RegisterColorHandlersEvent.Item());
        post(modBus, new RegisterDimensionSpecialEffectsEvent());
        ModelManager models = new ModelManager();
        post(modBus, new ModelEvent.RegisterAdditional());
        post(modBus, new ModelEvent.ModifyBakingResult(models.models));
        post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions()).getLayerDefinitions()
                .forEach((layer, definition) -> minecraft.getEntityModels().register(layer, definition.get()));
        EntityRenderersEvent.RegisterRenderers renderers = post(modBus, new EntityRenderersEvent.RegisterRenderers());
        // Architectury's own handler of this event hands on the renderers registered through it.
        EntityRendererRegistry.PROVIDERS.forEach((type, provider) -> renderers.getEntityRenderers().put(type.get(), provider));
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(dispatcher, minecraft.getItemRenderer(),
                dispatcher.getItemInHandRenderer(), minecraft.getResourceManager(), minecraft.getEntityModels(), models, minecraft.font);
        dispatcher.createRenderers(renderers.getEntityRenderers(), context);
        post(modBus, new EntityRenderersEvent.AddLayers(dispatcher.renderers, dispatcher.playerRenderers, minecraft.getEntityModels(), context));
        post(modBus, new RegisterParticleProvidersEvent());
        post(modBus, new RegisterShadersEvent(id -> Optional.empty()));
        ResourceManager assets = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, Host.class.getClassLoader());
        minecraft.resourceManager = assets;
        post(modBus, new RegisterClientReloadListenersEvent()).getListeners().forEach(listener -> listener.reload(assets));
        JeiStarter.start(TRNightmare.class); // JEI, a client mod the loader loads, then starts the mods' plug-ins
    }

    /** The client joins the server's world as the same player (the same entity id), and gets its player's data and its client commands. */
    private void startClient() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.singleplayerServer = server;
        minecraft.level = new ClientLevel(Level.OVERWORLD, DimensionType.DEFAULT_OVERWORLD, new LevelData.Simple(), new GameRules());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, player.getGameProfile(), new StatsCounter());
        minecraft.player.setId(player.getId());
        minecraft.player.getInventory().selected = player.getInventory().selected;
        minecraft.level.addFreshEntity(minecraft.player);
        minecraft.user = new User(player.getUUID());
        NetworkRegistry.clientPlayer = minecraft.player;
        player.onUpdateAbilities(); // the server sends the joining client its player's abilities
        post(NeoForge.EVENT_BUS, new RegisterClientCommandsEvent(clientCommands, CommandBuildContext.simple(server.registryAccess())));
        post(NeoForge.EVENT_BUS, new ClientPlayerNetworkEvent.LoggingIn(minecraft.gameMode, minecraft.player, new Connection(PacketFlow.CLIENTBOUND)));
    }

    /**
     * A line {@code key <mapping>} presses one key mapping and lets it go; {@code keydown <mapping>} presses it and holds it
     * down until {@code keyup <mapping>} (down is null, true, false); a mapping on a mouse button goes through the mouse's
     * press and release. The screen it opens prints by class name.
     */
    private void press(String name, Boolean down) {
        KeyMapping mapping = KeyMapping.ALL.get(name);
        if (mapping == null) {
            System.out.println("No key mapping " + name + "; known: " + KeyMapping.ALL.keySet());
            return;
        }
        if (mapping.getKey().getType() == InputConstants.Type.MOUSE) { // a mouse button: the mouse's press and release
            if (down != Boolean.FALSE) Minecraft.getInstance().mouseHandler.onPress(0L, mapping.getKey().getValue(), 1, 0);
            if (down != Boolean.TRUE) Minecraft.getInstance().mouseHandler.onPress(0L, mapping.getKey().getValue(), 0, 0);
        } else {
            if (down != null) mapping.setDown(down);
            if (down != Boolean.FALSE) mapping.press();
        }
        // The press is read on the client tick; what it sends is handled over the next ticks.
        for (int i = 0; i < 5; i++) tick();
    }

    /** A line {@code scroll <delta>} turns the mouse wheel by that many notches (positive is up). */
    private void scroll(String delta) {
        try {
            Minecraft.getInstance().mouseHandler.onScroll(0L, 0, Double.parseDouble(delta));
        } catch (NumberFormatException e) {
            System.out.println("Not a number: " + delta);
            return;
        }
        for (int i = 0; i < 5; i++) tick();
    }

    /**
     * A line {@code slot <n> <skill> [mode]} stands in for Tensura's ability selection screen: it sends what that screen
     * sends to put a learned skill into ability slot n (1 to 3) of the active preset, then prints the client's synced slot.
     */
    private void slot(String[] args) {
        try {
            int slot = Integer.parseInt(args[0]) - 1;
            IAbility ability = TensuraStorages.getAbilityFrom(Minecraft.getInstance().player);
            PacketDistributor.sendToServer(RequestAbilityModeChangePacket.changeAbilityPacket(slot, ability.getActivePreset(),
                    ResourceLocation.parse(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0));
            server.runAllTasks(); // the server handles what was sent before its next tick
            AbilitySlot now = ability.getAbilitySlot(slot);
            System.out.println("Slot " + args[0] + ": " + (now.isEmpty() ? "empty" : now.getSkill().getRegistryName() + " mode " + now.getMode()));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) { // a bad number, a missing argument or a bad id
            System.out.println("Usage: slot <1-3> <learned skill id> [mode]");
        }
    }

    /** A line {@code as <name> <line>} runs the line as player name, who logs in the first time. */
    private int as(String rest) {
        String[] words = rest.split("\\s+", 2);
        if (words.length < 2) {
            System.out.println("Usage: as <name> <line>");
            return 0;
        }
        ServerPlayer typist = server.getPlayerList().getPlayerByName(words[0]);
        return command(typist != null ? typist : login(words[0]), words[1]);
    }

    /** A line {@code toggle <skill>} stands in for the game's toggle control: the learned skill toggles on or off. */
    private int toggle(ServerPlayer typist, String id) {
        SkillStorage skills = SkillAPI.getSkillsFrom(typist);
        ManasSkillInstance skill = skills.getSkill(ResourceLocation.tryParse(id)).orElse(null);
        if (skill == null) System.out.println("Not a learned skill: " + id);
        else if (skills.handleSkillToggle(skill)) System.out.println(id + " toggled " + (skill.isToggled() ? "on" : "off"));
        else System.out.println(id + " can't be toggled now");
        return skill != null && skill.isToggled() ? 1 : 0;
    }

    /**
     * A line {@code race <id>} stands in for Tensura's race screens: with no race it sets one of the starting races, with a
     * race it evolves into one of the race's next evolutions whose requirements are met; then it prints the race's attributes.
     */
    private int race(ServerPlayer typist, String id) {
        ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocation.tryParse(id));
        ManasRaceInstance now = RaceAPI.getRaceFrom(typist).getRace().orElse(null);
        boolean allowed = race != null && (now == null
                ? ConfigRegistry.getConfig(ReincarnationConfig.class).Races.startingRaces.contains(id)
                : now.getRace().getNextEvolutions(now, typist).contains(race) && met(race, now, typist));
        if (!allowed || !RaceHelper.evolveRace(typist, race, now != null, true)) {
            System.out.println("Race " + id + " refused: " + (now == null ? "not a starting race" : "not a next evolution of "
                    + now.getRace().getRegistryName() + " whose requirements are met"));
            return 0;
        }
        race.getAttributeModifiers().keySet().forEach(attribute ->
                System.out.println(attribute.getRegisteredName() + " " + typist.getAttributeValue(attribute)));
        System.out.println("Race: " + id);
        return 1;
    }

    /** Whether the evolution's requirements are met: their progress, weighted, reaches 100% (less floating rounding). */
    private static boolean met(ManasRace race, ManasRaceInstance now, ServerPlayer typist) {
        if (!(race instanceof DefaultRace next)) return true;
        double progress = 0;
        var requirements = next.getEvolutionRequirements(now, typist);
        for (var requirement : requirements.entrySet()) progress += requirement.getKey().getProgress(now, typist) * requirement.getValue() / 100;
        return requirements.isEmpty() || progress >= 100 - 1e-9;
    }

    /** A line {@code learn <skill>} stands in for an operator's grant: the skill is learned through Tensura's learning. */
    private int learn(ServerPlayer typist, String id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
        boolean learned = skill != null && SkillUtils.learnSkill(typist, skill);
        if (!learned) System.out.println(skill == null ? "No skill " + id : "Not learned: " + id);
        return learned ? 1 : 0;
    }

    /** A line {@code break <x y z>} hits and breaks the block there as the player's survival breaking does (~ is the player's place). */
    private int breakBlock(ServerPlayer typist, String at) {
        BlockPos pos;
        try {
            pos = BlockPos.containing(Coordinates.parse(new StringReader(at)).getPosition(typist.createCommandSourceStack()));
        } catch (CommandSyntaxException e) {
            System.out.println("Usage: break <x y z>");
            return 0;
        }
        var state = typist.level().getBlockState(pos);
        String block = state.getBlock().getName().getString();
        // The player starts to hit the block on the face toward its eyes: LeftClickBlock, cancelled, the block stays.
        boolean hit = !post(NeoForge.EVENT_BUS, new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(typist, pos,
                net.minecraft.core.Direction.getNearest(typist.getEyePosition().subtract(net.minecraft.world.phys.Vec3.atCenterOf(pos))),
                net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled();
        // Survival breaking never ends on an unbreakable block (bedrock); creative breaks any.
        boolean broken = hit && (typist.isCreative() || state.getDestroySpeed(typist.level(), pos) >= 0) && typist.gameMode.destroyBlock(pos);
        System.out.println((broken ? "Broke " : "Did not break ") + block + " at " + pos.toShortString());
        return broken ? 1 : 0;
    }

    /**
     * A line {@code respawn} stands in for the death screen's button: a dead player comes back as the game's respawn brings
     * it, a new player in its place (PlayerEvent.Clone from the dead one, then PlayerRespawnEvent).
     */
    private int respawn(ServerPlayer typist) {
        if (!typist.isDeadOrDying() && !typist.isRemoved()) {
            System.out.println(typist.getGameProfile().getName() + " is alive: only a dead player respawns");
            return 0;
        }
        ServerPlayer fresh = server.getPlayerList().respawn(typist);
        if (typist == player) player = fresh;
        System.out.println(fresh.getGameProfile().getName() + " respawned in " + fresh.level().dimension().location() + " at "
                + fresh.blockPosition().toShortString() + " with " + fresh.getHealth() + " health");
        return 1;
    }

    /** A line {@code chat <text>} is a chat message the player sends: ServerChatEvent, then, unless cancelled, the chat line;
     *  as in the chat screen, a blank line sends nothing. */
    private int chat(ServerPlayer typist, String text) {
        if (text.isBlank()) return 0;
        ServerChatEvent event = post(NeoForge.EVENT_BUS, new ServerChatEvent(typist, text, Component.literal(text)));
        if (event.isCanceled()) return 0;
        server.getPlayerList().broadcastChatMessage(PlayerChatMessage.system(event.getMessage().getString()), typist, ChatType.bind(ChatType.CHAT, typist));
        return 1;
    }

    /** Each line is a command the player types; the server ticks 20 times a second until the input ends. */
    public void run(BufferedReader in) throws InterruptedException {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                TRNightmare.LOGGER.error("Input failed", e);
            }
            lines.add(END);
        }, "input");
        reader.setDaemon(true);
        reader.start();
        while (!client || Minecraft.getInstance().running) { // a stopped client closes the game
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            tick();
            if (line == null) continue;
            if (line.equals(END)) return;
            if (!line.isBlank()) command(line.trim());
        }
    }

    /** Dispatches one command as the player; its feedback and errors print to the console. */
    public int command(String line) {
        try {
            return clientLine(line);
        } catch (RuntimeException e) { // as the game's server logs a packet whose handling failed, and goes on
            System.out.println("Failed: " + e);
            TRNightmare.LOGGER.error("Line failed", e);
            return 0;
        }
    }

    private int clientLine(String line) {
        if (client && line.startsWith("key ")) {
            press(line.substring(4).trim(), null);
            return 1;
        }
        if (client && (line.startsWith("keydown ") || line.startsWith("keyup "))) {
            press(line.substring(line.indexOf(' ')).trim(), line.startsWith("keydown "));
            return 1;
        }
        if (client && line.startsWith("scroll ")) {
            scroll(line.substring(7).trim());
            return 1;
        }
        if (client && line.startsWith("slot ")) {
            slot(line.substring(5).trim().split("\\s+"));
            return 1;
        }
        return command(player, line);
    }

    /** Runs one line as a player: the start's own lines (as, toggle, race, learn, break, respawn, chat), else a command the player types. */
    private int command(ServerPlayer typist, String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (!words[0].equals("as")) System.out.println("> " + command);
        switch (words[0]) {
            case "as" -> { return as(rest); }
            case "toggle" -> { return toggle(typist, rest); }
            case "race" -> { return race(typist, rest); }
            case "learn" -> { return learn(typist, rest); }
            case "break" -> { return breakBlock(typist, rest); }
            case "respawn" -> { return respawn(typist); }
            case "chat" -> { return chat(typist, rest); }
            default -> {}
        }
        try {
            if (client && typist == player) {
                // A line the client's commands know whole runs there; any other goes to the server.
                ParseResults<CommandSourceStack> parse = clientCommands.parse(command, Minecraft.getInstance().player.createCommandSourceStack());
                if (!parse.getReader().canRead() && parse.getContext().getCommand() != null) return clientCommands.execute(parse);
            }
            // The source is the player's as it stands now: its level, position and rotation.
            return server.getCommands().getDispatcher().execute(command, typist.createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("Command failed: " + e);
            TRNightmare.LOGGER.error("Command failed", e);
        }
        return 0;
    }

    public void tick() {
        post(NeoForge.EVENT_BUS, new ServerTickEvent.Pre(() -> true, server));
        server.tickServer();
        post(NeoForge.EVENT_BUS, new ServerTickEvent.Post(() -> true, server));
        if (client) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.level.track(player.level()); // what the server sent this tick: its entities, the player's place
            post(NeoForge.EVENT_BUS, new ClientTickEvent.Pre());
            minecraft.gameMode.tick(); // a changed hotbar slot goes to the server
            if (minecraft.screen != null) minecraft.screen.tick();
            minecraft.handleKeybinds();
            post(NeoForge.EVENT_BUS, new ClientTickEvent.Post());
            // Each client tick also draws one frame.
            post(NeoForge.EVENT_BUS, new RenderFrameEvent.Pre(minecraft.getTimer()));
            minecraft.gameRenderer.render(minecraft.getTimer(), true);
            post(NeoForge.EVENT_BUS, new RenderFrameEvent.Post(minecraft.getTimer()));
            if (minecraft.screen != shownScreen) {
                shownScreen = minecraft.screen;
                System.out.println("Screen: " + (shownScreen == null ? "none" : shownScreen.getClass().getName()));
            }
        }
    }

    /** The players log out (their data saved), then the server stops and writes the levels' saved data under world/. */
    public void stop() {
        server.getPlayerList().getPlayers().forEach(this::logout);
        post(NeoForge.EVENT_BUS, new ServerStoppingEvent(server));
        server.saveAllChunks(true, true, false);
        server.halt(false);
        post(NeoForge.EVENT_BUS, new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public static <E extends Event> E post(IEventBus bus, E event) {
        bus.post(event);
        return event;
    }

    /** Registers every {@code @EventBusSubscriber} class of the mod on the bus it names (client ones as a client). */
    private void subscribeAll(boolean client) throws IOException, URISyntaxException {
        Path jar = Path.of(TRNightmare.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(jar)) {
            try (Stream<Path> files = Files.walk(jar)) {
                files.map(p -> jar.relativize(p).toString().replace('\\', '/')).forEach(names::add);
            }
        } else {
            try (JarFile file = new JarFile(jar.toFile())) {
                file.stream().map(e -> e.getName()).forEach(names::add);
            }
        }
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        int count = 0;
        for (String name : names) {
            // Named nested classes count; anonymous ones ($1) and mixins don't.
            if (!name.endsWith(".class") || name.matches(".*\\$\\d.*") || name.contains("/mixin/")) continue;
            Class<?> type;
            try {
                type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Host.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            count++;
        }
        TRNightmare.LOGGER.info("Subscribed {} event classes", count);
    }

    /** A spawn placement the mods registered becomes the type's rule (every one the mod registers replaces the rule before it). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void placeSpawns(RegisterSpawnPlacementsEvent.Entry entry) {
        SpawnPlacements.register((EntityType) entry.type(), entry.placementType(), (SpawnPlacements.SpawnPredicate) entry.predicate());
    }

    private static long count(Set<Registry<?>> registries, String path) {
        return registries.stream().filter(r -> r.key().location().getPath().equals(path))
                .mapToLong(r -> r.keySet().stream().filter(id -> id.getNamespace().equals(TRNightmare.MODID)).count()).sum();
    }
}
