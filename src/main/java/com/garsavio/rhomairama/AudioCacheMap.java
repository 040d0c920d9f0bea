/*
 * Holds a CacheItem per address in first-added order. Every setter goes through item(), which
 * creates a record on demand, while every getter goes through getItem(), which never does. Only
 * status changes reach the optional listener, and only when the status actually differs. toJson
 * with fromJson, and writeToParcel with CREATOR, each carry the same four fields per address, so
 * each pair must stay in step.
 */
package com.garsavio.rhomairama;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache held in memory: a CacheItem for each address. Its files go in the folder
 * "audio" of the app's cache folder. It travels between the services as a Parcelable and is
 * kept in a file as JSON (AudioCacheSaver, AudioCacheLoader). The status listener goes with
 * neither.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps addresses in first-added order, which is the order toJson and
     * writeToParcel walk them.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * This is null until setStatusListener is called, and while it is null, status changes are
     * stored but not reported.
     */
    private StatusListener statusListener;

    /**
     * The item of the address, added first if it has none.
     */
    private CacheItem item(String uri) {
        CacheItem cacheItem = this.items.get(uri);
        if (cacheItem == null) {
            cacheItem = new CacheItem();
            this.items.put(uri, cacheItem);
        }
        return cacheItem;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem cacheItem = this.items.get(uri);
        // A miss returns CacheItem.empty() without adding anything, so contains() stays false for
        // that address.
        return cacheItem != null ? cacheItem : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // The path is rebuilt from AppContext on every call, and the folder is not created here.
        return new File(AppContext.get().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void setItemValue(String uri, int value) {
        item(uri).value = value;
    }

    @Override
    public void setItemValueStatus(String uri, int value, CacheItem.CacheStatus cacheStatus) {
        // The value is stored before setStatus, so a listener called from there already finds it
        // in the item.
        item(uri).value = value;
        setStatus(uri, cacheStatus);
    }

    /**
     * The listener is told only when the status changes.
     */
    @Override
    public void setStatus(String uri, CacheItem.CacheStatus cacheStatus) {
        CacheItem cacheItem = item(uri);
        // Setting the same status again does not call the listener. An item that was just added
        // counts as changed only if its starting status differs.
        if (cacheItem.status != cacheStatus) {
            cacheItem.status = cacheStatus;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(uri, cacheStatus);
            }
        }
    }

    @Override
    public void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    @Override
    public void setItemFlag(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // Only the downloaded flag is read; whether a file exists at filePath is not checked.
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The last segment of the address's path, after the address's hash so that files of the same
     * name from different addresses do not meet.
     */
    @Override
    public String getLocalName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Locale.US keeps the digits ASCII, and %08x prints the hash as eight unsigned hex digits.
        // So an address ending in "/song.mp3" with hash -1 would give "ffffffff_song.mp3", and an
        // address with no path segment ends in "_audio".
        return String.format(Locale.US, "%08x_%s", uri.hashCode(), name != null ? name : "audio");
    }

    @Override
    public String generatePath(String uri) {
        // This only computes a path inside the cache folder; it neither creates the file nor
        // records it in the map.
        return new File(getCacheDirPath(), getLocalName(uri)).getPath();
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem cacheItem = entry.getValue();
            // Status is stored by its enum name, and fromJson reads back exactly these four keys.
            json.put(entry.getKey(), new JSONObject()
                    .put("status", cacheItem.status.name())
                    .put("downloaded", cacheItem.downloaded)
                    .put("value", cacheItem.value)
                    .put("filePath", cacheItem.filePath));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        // Each key must map to an object holding all four fields. A missing or mistyped field
        // throws JSONException, which fails the whole load rather than skipping that entry.
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject fields = json.getJSONObject(uri);
            CacheItem cacheItem = map.item(uri);
            cacheItem.status = CacheItem.CacheStatus.valueOf(fields.getString("status"));
            cacheItem.downloaded = fields.getBoolean("downloaded");
            cacheItem.value = fields.getInt("value");
            cacheItem.filePath = fields.getString("filePath");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first so that CREATOR knows how many groups to read.
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem cacheItem = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(cacheItem.status.name());
            dest.writeInt(cacheItem.downloaded ? 1 : 0);
            dest.writeInt(cacheItem.value);
            dest.writeString(cacheItem.filePath);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads in exactly the order writeToParcel writes. A count of zero or less yields an
            // empty map, and the listener always starts null.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem cacheItem = map.item(in.readString());
                cacheItem.status = CacheItem.CacheStatus.valueOf(in.readString());
                cacheItem.downloaded = in.readInt() != 0;
                cacheItem.value = in.readInt();
                cacheItem.filePath = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
