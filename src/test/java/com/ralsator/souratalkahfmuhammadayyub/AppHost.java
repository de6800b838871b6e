package com.ralsator.souratalkahfmuhammadayyub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Plays the Android host for the app in tests: each service the app starts or binds is one real instance,
 * its binder is handed to the screens' bindService, and the intents the app starts are delivered to it.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;
    /** The actions of the intents the app binds its services with. */
    private static final String[] BIND_ACTIONS = {null, "com.ralsator.souratalkahfmuhammadayyub.audio.action.START",
            "com.ralsator.souratalkahfmuhammadayyub.audio.action.PLAY", "com.ralsator.souratalkahfmuhammadayyub.AudioCache.action.START"};

    /**
     * The two services the screens bind are ready before a screen starts (the cache service first, since the
     * player binds it). The process-wide LocalBroadcastManager and the statics the screens hand playlists and the
     * cache index through start empty, as in a new process.
     */
    AppHost() {
        Audio222390_PlaylistManager.setCurrentPlaylist(null);
        Podcast27448_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        service(AudioCacheService.class);
        service(AudioService.class);
    }

    /** The one instance of a service, created (and its binder registered) on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
            IBinder binder = service.onBind(new Intent(app, serviceClass));
            if (binder != null && bound.add(serviceClass.getName()))
                for (String action : BIND_ACTIONS)
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass), new ComponentName(app, serviceClass), binder);
        }
        return serviceClass.cast(service);
    }

    /** Runs the main looper and delivers every started intent to its service, until neither has work. */
    @SuppressWarnings("unchecked")
    void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Robolectric records a bindService intent as started too; a device does not deliver it.
                if (intent.getAction() == null && bound.contains(serviceClass.getName()))
                    continue;
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps until the condition holds (worker threads of the services run meanwhile); fails after ten seconds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    /** Waits until the screen's list holds count rows. */
    void waitForRows(Activity screen, int count) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    /** Lays out the screen's list as a frame does and gives its row at that position. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    /** Hands each local broadcast of that action to the receiver. */
    void listen(String action, Consumer<Intent> receiver) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /** Serves stubs/podcast on localhost:8765, as `python3 -m http.server 8765 --directory stubs/podcast` does. */
    static HttpServer serveFeed() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/podcast", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
