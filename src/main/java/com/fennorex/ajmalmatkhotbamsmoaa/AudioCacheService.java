/*
 * Keeps a map of audio cache entries keyed by source path and drives three helper services through
 * intents and broadcasts: a file downloader, a cache saver and a cache loader. Public methods and
 * onStartCommand actions start those helpers, and the receivers registered in onCreate take their
 * result broadcasts, update item states in the map and re-broadcast app-level AudioCache events.
 * Every status change in the map is sent as a STATUS_CHANGE broadcast and also passed to an
 * optional listener. Switching cache files takes two steps: the current map is saved, and the
 * pending file is loaded once the saver reports back. The saveFileName and loadFileName fields
 * mark the operation in flight, so stale result broadcasts are ignored.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.fennorex.ajmalmatkhotbamsmoaa.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore call is passed to the cache field. When cache is null, which happens after
 * onDestroy, calls do nothing and getters return empty values: CacheItem.empty(), "", NONE or
 * false.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose contents are in cache right now. Only the LOADED broadcast sets
     * it. While it is empty, selectCacheFile loads straight away without saving first, and
     * onDestroy saves nothing.
     */
    private String loadedFileName = "";
    /**
     * Name of the save in flight. A saver broadcast is acted on only when its FILENAME equals this
     * value. It is reset to "" on saved, cancelled, error, onCreate and onDestroy.
     */
    private String saveFileName;
    /**
     * Name of the load in flight, matched against loader broadcasts in the same way saveFileName
     * is matched against saver broadcasts.
     */
    private String loadFileName;
    /**
     * File to load after the current save ends, whether that save succeeds, is cancelled or fails.
     * Empty means no load is waiting.
     */
    private String pendingLoadFileName = "";
    private boolean saving;
    private boolean loading;
    /**
     * Starts as an empty map. A LOADED broadcast replaces the whole object with the map it
     * carries, and onDestroy sets it to null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Optional outside listener. It is called after the STATUS_CHANGE broadcast for each item
     * status change.
     */
    private CacheStatusListener listener;
    private final Handler handler = new Handler();

    /**
     * From API 33 (TIRAMISU) the receivers are registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps do not reach them. Older versions use the two-argument call,
     * which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Starts AudioCacheSaver with the whole map and the target name. The cast means cache must be
     * an AudioCacheMap. A second call with the same name while saveFileName still holds it is
     * ignored, so repeated requests do not start duplicate saves. The result arrives at
     * AudioCacheSaverReceiver.
     */
    private void saveCache(String fileName) {
        if ((fileName != null && fileName.length() > 0) && cache != null) {
            if (!fileName.equals(saveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME", fileName);
                // The state is set before startService so that the saver's broadcast can be
                // matched against saveFileName.
                saving = true;
                saveFileName = fileName;
                startService(intent);
            } //else saveCache has already been called!
        } //else nothing to save
    }

    @Override
    public final CacheItem getItem(String absoluteFilePath) {
        if (cache != null) return cache.getItem(absoluteFilePath);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) return cache.getCacheDirectory();
        return "";
    }

    @Override
    public final void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemProgress(String absoluteFilePath, int progress) {
        if (cache != null) cache.setItemProgress(absoluteFilePath, progress);
    }

    @Override
    public final void setItemProgressStatus(String absoluteFilePath, int progress, CacheState status) {
        if (cache != null) cache.setItemProgressStatus(absoluteFilePath, progress, status);
    }

    @Override
    public final void setItemStatus(String absoluteFilePath, CacheState status) {
        if (cache != null) cache.setItemStatus(absoluteFilePath, status);
    }

    @Override
    public final void setItemPath(String absoluteFilePath, String cachePath) {
        if (cache != null) cache.setItemPath(absoluteFilePath, cachePath);
    }

    @Override
    public final void setItemFlag(String absoluteFilePath, boolean isDownloaded) {
        if (cache != null) cache.setItemFlag(absoluteFilePath, isDownloaded);
    }

    /**
     * Returns true in two cases: the item is cached and its file is still on disk (it sends
     * ALREADY_IN_CACHE and does not download), or a download was started. Returns false for a null
     * cache, a null or empty path, or when caching is disabled and no usable copy exists. Example:
     * a cached item whose file was removed falls through and downloads again when CacheSettings is
     * enabled.
     */
    public final boolean download(String absoluteFilePath, boolean overwrite, boolean autoPlay) {
        if ((cache != null) && (absoluteFilePath != null) && (absoluteFilePath.length() > 0)) {

            //if in cache already and the file exists, don't redownload (unless overwrite)
            if (!overwrite && cache.isCached(absoluteFilePath)) {
                final String toPath = cache.getItemPath(absoluteFilePath);

                // When the item is marked cached but its file is gone, this check fails and
                // control falls through to the download branch.
                if (new File(toPath).exists()) {
                    //update cache status to READY
                    cache.setItemStatus(absoluteFilePath, CacheState.READY);

                    final Intent downloadCompleteIntent = new Intent();
                    downloadCompleteIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadCompleteIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", absoluteFilePath);
                    downloadCompleteIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH", toPath);
                    downloadCompleteIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloadCompleteIntent);

                    return true;
                }
            }

            if (CacheSettings.isEnabled()) {

                // QUEUED is the first state of a download. FileDownloaderReceiver later moves it
                // to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setItemStatus(absoluteFilePath, CacheState.QUEUED);

                //if download folder does not exist, create
                new File(cache.getCacheDirectory()).mkdirs();

                // The cache builds the destination path and stores it on the item, then the intent
                // reads it back with getItemPath. This keeps the stored path and the downloader's
                // target the same.
                String destinationPath = cache.buildItemPath(absoluteFilePath);
                cache.setItemPath(absoluteFilePath, destinationPath);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", absoluteFilePath);
                downloadIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH", cache.getItemPath(absoluteFilePath));
                // The extras ask for audio content and name text/html as an unacceptable type for
                // this download.
                downloadIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", autoPlay);
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the already-cached shortcut above is skipped.
                downloadIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);

                return true;
            }
        }

        return false;
    }

    /**
     * Generic error broadcast with an empty FILE and no ERROR_MESSAGE. It is used for saver and
     * loader errors, and for downloader errors that come without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum name(), so a receiver can turn it back into a CacheState with
     * valueOf.
     */
    final void broadcastStatusChange(String fileName, CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATUS", status.name());
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean containsItem(String absoluteFilePath) {
        return cache != null && cache.containsItem(absoluteFilePath);
    }

    @Override
    public final boolean isCached(String absoluteFilePath) {
        return cache != null && cache.isCached(absoluteFilePath);
    }

    @Override
    public final CacheState getItemStatus(String absoluteFilePath) {
        if (cache != null) return cache.getItemStatus(absoluteFilePath);
        return CacheState.NONE;
    }

    @Override
    public final String getItemPath(String absoluteFilePath) {
        if (cache != null) return cache.getItemPath(absoluteFilePath);
        return "";
    }

    @Override
    public final String getItemLabel(String absoluteFilePath) {
        if (cache != null) return cache.getItemLabel(absoluteFilePath);
        return "";
    }

    @Override
    public final String buildItemPath(String absoluteFilePath) {
        if (cache != null) return cache.buildItemPath(absoluteFilePath);
        return "";
    }

    /**
     * Works like saveCache, but only the file name is sent. The loaded map comes back in the
     * LOADED broadcast handled by AudioCacheLoaderReceiver. A request for the same name as the
     * load in flight is ignored.
     */
    final void loadCache(String fileName) {
        if ((fileName != null && fileName.length() > 0) && cache != null) {
            if (!fileName.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME", fileName);
                loading = true;
                loadFileName = fileName;
                startService(intent);
                // If this load is the pending one, it is cleared now, so the saver receiver does
                // not start it a second time.
                if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
            } //else loadCache has already been called!
        } //else nothing to load
    }

    /**
     * Switches the active cache file. An empty name is ignored. If nothing is loaded, the file is
     * loaded directly. If a different file is loaded, the new name becomes pending and the current
     * file is saved. Example: with a.dat loaded, selecting b.dat sets pending to b.dat and saves
     * a.dat; the SAVED, CANCELLED or ERROR broadcast for a.dat then calls loadCache(b.dat).
     * Selecting the file already loaded only clears pending.
     */
    public final void selectCacheFile(String myCacheFileName) {
        if (myCacheFileName.length() > 0)
            if (loadedFileName == null || loadedFileName.length() == 0)
                loadCache(myCacheFileName);
            else if (!myCacheFileName.equals(loadedFileName)) {
                //saveCache(loadedFileName) followed by loadCache(myCacheFileName)
                pendingLoadFileName = myCacheFileName;
                saveCache(loadedFileName);
            } else //already loaded
                pendingLoadFileName = "";
    }

    /**
     * A CANCEL request goes out only while the item is DOWNLOADING. Items that are queued or in
     * any other state are left alone. The item becomes CANCELLED only when the downloader's
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String absoluteFilePath) {
        if (cache != null && (absoluteFilePath != null && absoluteFilePath.length() > 0)) {
            CacheState status = cache.getItemStatus(absoluteFilePath);
            if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", absoluteFilePath);
                startService(intent);
            }
        }
    }

    /**
     * Returns false unless the cache exists, the path is not empty, caching is enabled and the
     * item is cached. Otherwise it returns true before the deletion finishes, because
     * FileDeleteTask runs it asynchronously and its outcome is reported by a DELETED or ERROR
     * broadcast. If the file is already gone, the item is only reset, with no broadcast.
     */
    public final boolean deleteItem(String absoluteFilePath) {
        //delete file
        //update cache
        //broadcast success or error

        if ((cache == null) || (absoluteFilePath == null) || (absoluteFilePath.length() <= 0)
                || !CacheSettings.isEnabled() || !cache.isCached(absoluteFilePath))
            return false;

        final String pathToRemove = cache.getItemPath(absoluteFilePath);

        // When the stored path is empty, nothing is deleted, the item is unchanged, and the method
        // still returns true.
        if ((pathToRemove != null) && (pathToRemove.length() > 0)) {
            if (new File(pathToRemove).exists())
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean deleted) {
                        // The callback reads the cache field when the task completes, so it
                        // updates whichever map is current at that moment.
                        if (deleted) {
                            //update cache status
                            cache.setItemFlag(absoluteFilePath, false);
                            cache.setItemStatus(absoluteFilePath, CacheState.READY);

                            final Intent deletedIntent = new Intent();
                            deletedIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.DELETED");
                            deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            deletedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", absoluteFilePath);
                            deletedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH", pathToRemove);
                            sendBroadcast(deletedIntent);
                        } else {
                            // The message is built from a string resource with the path filled in,
                            // and is sent with the source URI as FILE.
                            String errorMessage = getString(R.string.unable_to_delete_file, pathToRemove);
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILE", absoluteFilePath);
                            sendBroadcast(errorIntent);
                        }
                    }
                }).execute(pathToRemove);
            else {
                //update cache status
                cache.setItemFlag(absoluteFilePath, false);
                cache.setItemStatus(absoluteFilePath, CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Shared by the saver and loader receivers, so the FILENAME extra can name either a saved or a
     * loaded cache file.
     */
    final void broadcastCancelled(String myCacheFileName) {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME", myCacheFileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through ServiceBinder and call its public methods
        // directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; //true to ensure onRebind is called
    }

    /**
     * Sets up a usable map, attaches the broadcast-and-forward listener, and registers each of the
     * three receivers, which the null checks keep to one registration each. The save and load
     * state is reset when each receiver is registered.
     */
    @Override
    public void onCreate() {
        //If cache is null or empty, initialize
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // AudioCacheMap.EMPTY is compared by reference, so only that shared instance is
            // replaced, not just any map with no items.
            cache = new AudioCacheMap();
        }

        // This listener is attached to the current map object only. The LOADED handler attaches an
        // equal one whenever the map is replaced.
        cache.setListener(new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheState status) {
                broadcastStatusChange(fileName, status);

                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this.listener.onStatusChanged(fileName, status);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadFileName = "";
            }
        }

    }

    /**
     * Receivers are unregistered and the in-flight state is cleared first. Clearing saveFileName
     * means the saveCache call below is not skipped by its same-name check. The save must come
     * before cache is set to null, because saveCache does nothing on a null cache. An empty
     * loadedFileName means nothing is saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        saveCache(loadedFileName);

        // The listener is detached so the map no longer calls back into this service.
        if (cache != null) cache.setListener(null);

        cache = null;
    }

    /**
     * Sends each action to a method. SAVE_CACHE and LOAD_CACHE fall back to the default cache file
     * name when FILENAME is missing or empty. START and SET_ITEM do no work here beyond the
     * service being created. START_NOT_STICKY means the system does not restart the service after
     * killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.START")) {
            //nothing to do
        } else if (action.equals("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
            saveCache((fileName == null || fileName.length() == 0) ? "com.fennorex.ajmalmatkhotbamsmoaa_cache.dat" : fileName);
        } else if (action.equals("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
            loadCache((fileName == null || fileName.length() == 0) ? "com.fennorex.ajmalmatkhotbamsmoaa_cache.dat" : fileName);
        } else if (action.equals("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.SET_ITEM")) {
            //nothing to do
        } else if (action.equals("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped here. Callers that use intents learn the outcome only
            // from broadcasts.
            download(intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false));
        } else if (action.equals("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. URIs not
     * held in the current map are ignored, which covers downloads from before a different cache
     * file was loaded. DOWNLOADING is checked in its own if, and the other three actions form an
     * else-if chain, so each broadcast matches at most one branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) && cache.containsItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH");

                    //update cache
                    cache.setItemStatus(fromUri, CacheState.DOWNLOADING);

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH", toPath);
                    sendBroadcast(downloadingIntent);
                } //else not in cache
            }

            if ("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //update cache isDownloaded
                final String fromUri = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) && cache.containsItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH");

                    //update cache
                    cache.setItemFlag(fromUri, true);
                    cache.setItemStatus(fromUri, CacheState.DOWNLOADED);

                    // The AUTOPLAY value from the original download request is read from the
                    // downloader's broadcast and passed on unchanged.
                    final boolean autoPlay = intent.getBooleanExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);

                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloadedIntent);
                }
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) && cache.containsItem(fromUri)) {
                    //update cache status
                    cache.setItemStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) && cache.containsItem(fromUri)) {

                    //update cache status
                    cache.setItemStatus(fromUri, CacheState.ERROR);

                    // If the downloader supplied a message, it is passed on with the URI.
                    // Otherwise broadcastError is sent, with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILE", fromUri);
                        sendBroadcast(errorIntent);
                    } else broadcastError();
                } //else do nothing
            }
        }
    }

    /**
     * All three outcomes end a save the same way: saveFileName is cleared and, if a load is
     * pending, it starts. So a cancelled or failed save still switches cache files. Broadcasts
     * naming a file other than saveFileName are treated as stale and ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);

                    saving = false;
                    saveFileName = "";

                    // This is the second half of selectCacheFile: the load waiting on this save is
                    // started now.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    saveFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();

                    saving = false;
                    saveFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED, the whole map is replaced by the one carried in the intent, loadedFileName is
     * recorded and the listener is attached again. CANCELLED and ERROR leave the previous map and
     * loadedFileName as they were and only clear the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {

                    loadedFileName = fileName;
                    // The parcelable extra is cast to AudioCacheMap and becomes the only map that
                    // later store calls and receivers use.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUDIO_CACHE");

                    // The pending name is cleared when it matches the file just loaded, so a save
                    // finishing later does not reload it.
                    if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";

                    //must reset listener
                    cache.setListener(new CacheStatusListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheState status) {
                            broadcastStatusChange(fileName, status);
                            if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onStatusChanged(fileName, status);
                        }
                    });

                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);

                    // The in-flight marker is cleared only after the map is in place and LOADED
                    // has been sent, so a new loadCache call for the same name is still ignored
                    // until this point.
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();

                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }
}
