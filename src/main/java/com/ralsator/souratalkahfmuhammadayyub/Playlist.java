package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.ralsator.souratalkahfmuhammadayyub.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, the shuffle and repeat rules AudioService
 * follows when it moves through it, and the playback state of the list. PlaylistExpander builds
 * one, PlaylistLoader stores it in an app-private JSON file and reads it back.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** MANUAL keeps the tracks in the order the arrays or the feed give them. */
    public enum SortOrder {
        MANUAL
    }

    /** AUTOMATIC: the playlist is made by the app from its resource arrays, not by the user. */
    public enum CreationMode {
        AUTOMATIC
    }

    /**
     * Why next() is called. MANUAL: the user asked for the next track, so a ONE_TRACK repeat moves
     * on. COMPLETED: the current track finished playing, so a ONE_TRACK repeat plays it again.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static final Random random = new Random();

    /** Stable identity, "Owner/name", e.g. "Audio222390/playlist_0". */
    public final String id;
    /**
     * Asset sub-folder of the tracks: the owner part of the id, before its last '/'
     * ("Audio222390"); "" for an id without '/'.
     */
    public final String folder;
    /**
     * Full class name of the activity that shows this playlist's tracks (the expander's
     * detailActivityClass, or its owner class when there is no detail screen). May be null.
     */
    public final String className;
    /**
     * The end of className from its last '.' (".Podcast27448_Episode"), which an activity's
     * full name contains. Without a className it is "." + folder, the owner's simple name by
     * the id convention. Never null.
     */
    public final String classSuffix;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String website;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items;
    /** Play order when shuffled: a permutation of the item indexes. Made by shuffle(). */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private volatile int currentIndex = -1;

    Playlist(String id, String className, List<AudioItem> items) {
        this.id = id;
        int slash = id != null ? id.lastIndexOf('/') : -1;
        this.folder = slash > 0 ? id.substring(0, slash) : "";
        this.className = className;
        this.classSuffix = className != null ? className.substring(className.lastIndexOf('.')) : "." + folder;
        this.items = new ArrayList<>(items);
    }

    /**
     * True when any entry of the arrays must be fetched over the network (a podcast feed) before
     * the list has its tracks. Note the order: track types first, then files.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before matches(). matches() compares the lists as they are, so there is nothing to
     * prepare.
     */
    public static void prepareMatching() {
    }

    public int size() {
        return items.size();
    }

    /** Null for an invalid index, -1 included. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** First item equal to item (same content), or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** First item with this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Uri of the item at index, or null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same logical list (same id), even as another instance. False for null. */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return id != null && id.equals(other.id);
    }

    /**
     * The same list with the same items in the same order, so indexes of one are valid in the
     * other.
     */
    public boolean matches(Playlist other) {
        return isSameAs(other) && items.equals(other.items);
    }

    /**
     * Makes a new random play order. The current track, if any, comes first so the order goes
     * on through all the others.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves the current index to the next track in play order (shuffle order when SHUFFLE).
     * Returns true when there is a track to play at the new current index, false when the end
     * is reached without repeat (or the list is empty); the index is then unchanged.
     * ONE_TRACK: COMPLETED stays on the same track; MANUAL moves on like ALL_TRACKS.
     * ALL_TRACKS (and ONE_TRACK with MANUAL) wrap from the last track to the first. With no
     * current track the first in play order becomes current.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position + 1 < count) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = order.get(0);
        return true;
    }

    /**
     * Moves the current index to the previous track in play order. At the first track it wraps
     * to the last unless repeat is OFF, in which case nothing changes and false is returned.
     * With no current track the first in play order becomes current.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position < 0) {
            currentIndex = order.get(0);
            return true;
        }
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = order.get(count - 1);
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a Playlist from the resource arrays (fromResources) or from arrays whose podcast-feed
     * entries are fetched and replaced by their episodes (expand). Run expand on a worker thread;
     * cancel() may be called from another thread. build() gives null when the expansion failed or
     * was cancelled.
     */
    public static class PlaylistExpander {

        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        /** The id of the playlist to build; the built playlist keeps it. */
        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String website;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        /** Full class name of the screen that shows one track; becomes Playlist.className. */
        public String detailActivityClass;
        /** Full class name of the activity that owns the list; className when no detail class. */
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        /** The owner defaults to the class of the given context (the creating activity). */
        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four parallel arrays, with no network access: a
         * podcast-feed entry adds nothing (expand fetches those). Returns this.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays; each podcast-feed entry is fetched over
         * HTTP and replaced by the feed's episodes. Blocks; returns this. A failed fetch or parse
         * makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            addTracks(files, titles, descriptions, types, true);
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch) {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++) {
                    TrackType type = TrackType.fromName(types[i]);
                    if (!type.isExpandable()) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    } else if (fetch) {
                        items.addAll(fetchFeed(files[i]));
                    }
                }
                if (state != PlaylistLoader.LoadState.CANCELLED) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                // An IOException after cancel() comes from the dropped connection.
                if (state != PlaylistLoader.LoadState.CANCELLED) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try {
                http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                http.setReadTimeout(READ_TIMEOUT_MILLIS);
                http.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml, */*");
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                InputStream in = new BufferedInputStream(http.getInputStream());
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /**
         * RSS 2.0 with the iTunes tags: one REMOTE item per &lt;item&gt; that has an enclosure.
         * The channel title is every episode's album and, when still empty, the expander's title.
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);

            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem episode = null;
            String episodeAuthor = null;

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && state != PlaylistLoader.LoadState.CANCELLED) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    boolean plain = "".equals(parser.getNamespace());
                    if (plain && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, TrackType.REMOTE);
                        episodeAuthor = null;
                    } else if (episode != null) {
                        if (plain && "title".equals(name)) {
                            episode.title = readText(parser);
                        } else if (plain && "description".equals(name)) {
                            episode.description = readText(parser);
                        } else if (itunes && "summary".equals(name)) {
                            String summary = readText(parser);
                            if (episode.description == null) {
                                episode.description = summary;
                            }
                        } else if (plain && "pubDate".equals(name)) {
                            episode.pubDate = readText(parser);
                        } else if (plain && "enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (itunes && "author".equals(name)) {
                            episode.artist = readText(parser);
                        } else if (plain && "author".equals(name)) {
                            episodeAuthor = readText(parser);
                        } else if (itunes && "duration".equals(name)) {
                            episode.durationSeconds = parseDuration(readText(parser));
                        }
                    } else if (parser.getDepth() == 3) {
                        // Direct children of <channel>
                        if (plain && "title".equals(name)) {
                            channelTitle = readText(parser);
                        } else if (itunes && "author".equals(name)) {
                            channelAuthor = readText(parser);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (episode != null && "item".equals(name)) {
                        if (episode.artist == null) {
                            episode.artist = episodeAuthor;
                        }
                        if (episode.uri != null && episode.uri.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
                event = parser.next();
            }

            for (AudioItem item : episodes) {
                item.album = channelTitle;
                if (item.artist == null) {
                    item.artist = channelAuthor;
                }
            }
            if (title == null) {
                title = channelTitle;
            }
            return episodes;
        }

        /** Text of the current element, nested markup skipped; ends on its END_TAG. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            int depth = 1;
            while (depth > 0) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of feed");
                }
            }
            return text.toString().trim();
        }

        /** itunes:duration as "h:mm:ss", "mm:ss" or seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            if (text == null || text.length() == 0) {
                return 0;
            }
            try {
                double seconds = 0;
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Double.parseDouble(part.trim());
                }
                return (int) seconds;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * The playlist with this expander's id, fields and tracks, or null when the expansion
         * failed or was cancelled.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, detailActivityClass != null ? detailActivityClass : ownerClassName, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.website = website;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops a running expansion; a blocked feed download is dropped. */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Stores a playlist in an app-private file and reads it back. The file is a header line
     * {"timestamp": ms} followed by the playlist as one JSON line, so read() can give the age
     * before toPlaylist() reads the body. Setting state to CANCELLED from another thread stops a
     * read.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written (ms since the epoch), from its header. */
        public long timestamp;

        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of the file into timestamp. A missing file throws
         * FileNotFoundException.
         */
        public void read(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            this.filename = filename;
            try {
                BufferedReader reader = open(context, filename);
                try {
                    timestamp = new JSONObject(readHeader(reader)).getLong("timestamp");
                } finally {
                    reader.close();
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist header in " + filename, e);
            } catch (IOException e) {
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
            finish();
        }

        /**
         * Reads the body of the file read() looked at and builds the playlist. Null when
         * cancelled.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            if (state == LoadState.CANCELLED) {
                return null;
            }
            state = LoadState.RUNNING;
            try {
                BufferedReader reader = open(context, filename);
                StringBuilder body = new StringBuilder();
                try {
                    readHeader(reader);
                    String line;
                    while ((line = reader.readLine()) != null && state != LoadState.CANCELLED) {
                        body.append(line);
                    }
                } finally {
                    reader.close();
                }
                if (state == LoadState.CANCELLED) {
                    return null;
                }
                Playlist loaded = fromJson(new JSONObject(body.toString()));
                finish();
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist in " + filename, e);
            } catch (IOException e) {
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
        }

        /** Writes the playlist, stamped with the current time, to the app-private file. */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject header = new JSONObject();
                header.put("timestamp", now);
                String body = toJson(playlist).toString();
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(header.toString());
                    writer.write('\n');
                    writer.write(body);
                    writer.write('\n');
                } finally {
                    writer.close();
                }
                timestamp = now;
                this.filename = filename;
                finish();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist to " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private void finish() {
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        private static BufferedReader open(Context context, String filename) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }

        private static String readHeader(BufferedReader reader) throws IOException {
            String header = reader.readLine();
            if (header == null) {
                throw new IOException("Empty playlist file");
            }
            return header;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("className", playlist.className);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("website", playlist.website);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("pubDate", item.pubDate);
                entry.put("durationSeconds", item.durationSeconds);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), TrackType.valueOf(entry.getString("type")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.pubDate = string(entry, "pubDate");
                item.durationSeconds = entry.optInt("durationSeconds", 0);
                items.add(item);
            }
            Playlist playlist = new Playlist(string(json, "id"), string(json, "className"), items);
            playlist.title = string(json, "title");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.website = string(json, "website");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }

        /** A string member, or null when absent (put(key, null) leaves the key out). */
        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
