/*
 * Test harness for screen tests: one Host creates a single AudioService and a single
 * AudioCacheService and binds both, and run() drains Robolectric's started-service queue until
 * nothing more is started. Intents for the two bound services go to those same instances'
 * onStartCommand. Any other service class is built fresh and its onHandleIntent is run on the test
 * thread by reflection. The constructor also sets global shadow settings, the descriptor
 * transform, the media info provider and mounted storage, which stay in force for the whole test.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, which binds no real service and runs no started one: it binds
 * the app's audio and cache services for real, delivers each intent the app starts to its service as
 * the system would, mounts external storage, and gives media info (every track plays for two seconds) and tags for the
 * data sources the app opens, asset descriptors named by the file they read.
 */
final class Host {
    /**
     * Package-visible, so tests can idle the looper by one track's length.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * Keyed by class name, so started intents reach the same instances the app is bound to.
     */
    private final Map<String, Service> started = new HashMap<>();
    /** Robolectric lists bound intents among the started ones; these are skipped. */
    private final List<Intent> bound = new ArrayList<>();

    Host() {
        started.put(AudioService.class.getName(), audio);
        started.put(AudioCacheService.class.getName(), cache);
        // The audio service is bound with the START action and the cache service with none.
        // isBound compares by filterEquals, so a started intent for either service with a
        // different action is not skipped and is delivered.
        Intent audioIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, app, AudioService.class);
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        bind(audioIntent, audio);
        bind(cacheIntent, cache);
        // Descriptor sources are keyed as the real file path plus "@" and the offset, so tagAsset
        // and the media player compute the same key for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd) + "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void bind(Intent intent, Service service) {
        bound.add(intent);
        // From here on, the app's bindService for a matching intent gets this real service's
        // binder and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            // Reads FileDescriptor's private "fd" number and resolves /proc/self/fd/<n>, a link to
            // the open file. This only works where /proc exists, and an IOException is rethrown
            // unchecked.
            int number = ReflectionHelpers.getField(fd, "fd");
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the asset at path (in the app's assets) the tags title, artist, album and year. */
    void tagAsset(String path, String... tags) throws IOException {
        try (AssetFileDescriptor asset = app.getAssets().openFd(path)) {
            // The key is built from the same descriptor and start offset the transform uses.
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            // Tags fill keys in order, so two tags set only title and artist, and a fifth tag
            // would index past the four keys and throw.
            for (int i = 0; i < tags.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
            }
        }
    }

    /** Runs every service intent the app has started, and what they start in turn, then idles. */
    void run() throws Exception {
        // The update clause idles after each intent, so each step's main-thread work runs before
        // the next intent is taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (isBound(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            Service service = started.get(name);
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            } else {
                // The class is loaded by name. getDeclaredMethod only finds an onHandleIntent
                // declared on that class itself, not one it inherits, and setAccessible is needed
                // because the method is protected.
                Class<?> type = Class.forName(name);
                service = (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
        // Idles once more, which also covers a queue that was empty from the start.
        idle();
    }

    private boolean isBound(Intent intent) {
        for (Intent each : bound) {
            if (each.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    static void idle() {
        // Runs the main-looper tasks due now without advancing the fake clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
