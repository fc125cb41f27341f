// Stand-in for FML's ModLoader: finds the mod on the class path, constructs it, subscribes its
// @EventBusSubscriber classes, posts the mod-bus registration events and loads its configs.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Unlike FML, this finds one mod from the first neoforge.mods.toml on the class path and reads its
 * first modId with a regular expression. It posts RegisterEvent for six registries only, where FML
 * posts it for every registry. It loads each config with its defaults instead of reading or
 * writing a config file.
 */
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static ModContainer loaded;

    private ModLoader() {
    }

    /** Loads the mod found on the class path, once per game; later calls return the same container. */
    public static synchronized ModContainer load() {
        if (loaded != null) return loaded;
        Bootstrap.bootStrap();
        try {
            Path root = modRoot();
            String modId = modId(root);
            List<Class<?>> classes = scan(root);
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(modId, modBus);
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) construct(type, container);
            }
            for (Class<?> type : classes) subscribe(type, container);
            for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE,
                    BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.CREATIVE_MODE_TAB)) {
                modBus.post(new RegisterEvent(registry));
            }
            modBus.post(new RegisterPayloadHandlersEvent());
            if (FMLEnvironment.dist == Dist.CLIENT) {
                Minecraft.getInstance().getKeyMappings().addAll(modBus.post(new RegisterKeyMappingsEvent()).getMappings());
            }
            for (ModConfig config : container.getConfigs()) config.spec().loadDefaults();
            ModList.get().setLoaded(modId, true);
            loaded = container;
            return container;
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to load the mod", e);
        }
    }

    /** The class-path directory holding the mod's mods.toml. */
    private static Path modRoot() throws IOException, URISyntaxException {
        URL toml = ModLoader.class.getClassLoader().getResource(MODS_TOML);
        if (toml == null) throw new IllegalStateException("No " + MODS_TOML + " on the class path");
        return Path.of(toml.toURI()).getParent().getParent();
    }

    private static String modId(Path root) throws IOException {
        try (InputStream in = Files.newInputStream(root.resolve(MODS_TOML))) {
            Matcher matcher = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) throw new IllegalStateException(MODS_TOML + " names no modId");
            return matcher.group(1);
        }
    }

    private static List<Class<?>> scan(Path root) throws IOException, ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ModLoader.class.getClassLoader()));
            }
        }
        return classes;
    }

    private static void construct(Class<?> type, ModContainer container) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> param = constructor.getParameterTypes()[i];
            if (param == IEventBus.class) args[i] = container.getEventBus();
            else if (param == ModContainer.class) args[i] = container;
            else if (param == Dist.class) args[i] = FMLEnvironment.dist;
            else throw new IllegalStateException("Mod constructor parameter " + param + " is not supported");
        }
        constructor.newInstance(args);
    }

    /** A subscriber of this mod registers on the bus it names, when its side is running. */
    private static void subscribe(Class<?> type, ModContainer container) {
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(container.getModId()))) return;
        if (!List.of(subscriber.value()).contains(FMLEnvironment.dist)) return;
        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS).register(type);
    }
}
