/*
 * Caches lists of VideoItem per key, in an in-memory map and optionally in one JSON string kept in
 * SharedPreferences. Reads check memory first, then the stored JSON, and copy a stored hit back
 * into memory with its original timestamp. An entry at or past the allowed age counts as a miss.
 * Both stores keep at most 18 keys. Every non-private method locks on the class, and read only
 * runs under that lock.
 */
package com.renbelio.ottpro.youtube;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoFeedCache {
    /**
     * One hour in milliseconds: 60*60*1000 = 3,600,000.
     */
    private static final long TTL = 60 * 60 * 1000L;
    /**
     * Access order (true) moves a key to the end on each get or put, so the first key is the least
     * recently used one that eviction removes.
     */
    private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, .75f, true);

    /**
     * Returns a copy so callers cannot change the cached list; expired entries stay in the map
     * until evicted.
     */
    static synchronized List<VideoItem> get(String key) { Entry e = entries.get(key); return e != null && System.currentTimeMillis() - e.time < TTL ? new ArrayList<>(e.items) : null; }
    /**
     * A 19th distinct key removes head entries until 18 remain.
     */
    static synchronized void put(String key, List<VideoItem> items) { entries.put(key, new Entry(items)); while (entries.size() > 18) entries.remove(entries.keySet().iterator().next()); }
    static synchronized List<VideoItem> get(String key, android.content.SharedPreferences p) { return read(key,p,TTL); }
    /**
     * Accepts entries up to 24 hours old (86,400,000 ms), so it can return data that get(key, p)
     * rejects.
     */
    static synchronized List<VideoItem> stale(String key, android.content.SharedPreferences p) { return read(key,p,24*60*60*1000L); }
    /**
     * A memory entry past ttl falls through to the stored JSON; an item missing "id" or malformed
     * JSON throws and yields null.
     */
    private static List<VideoItem> read(String key, android.content.SharedPreferences p, long ttl) { Entry e=entries.get(key); if(e!=null && System.currentTimeMillis()-e.time<ttl) return new ArrayList<>(e.items); try{JSONObject all=new JSONObject(p.getString("videos_feed_cache","{}")); JSONObject c=all.optJSONObject(key); if(c==null||System.currentTimeMillis()-c.optLong("time")>=ttl) return null; JSONArray a=c.getJSONArray("items"); List<VideoItem> items=new ArrayList<>(); for(int i=0;i<a.length();i++){JSONObject j=a.getJSONObject(i); items.add(new VideoItem(j.getString("id"),j.optString("title"),j.optString("channel"),j.optString("description"),j.optString("thumbnail"),j.optString("duration"),j.optString("published"),j.optLong("views"),j.optString("viewText")));} entries.put(key,new Entry(items,c.getLong("time"))); while(entries.size()>18) entries.remove(entries.keySet().iterator().next()); return items; }catch(Exception ignored){return null;} }
    /**
     * Memory is updated before the JSON, so a JSON failure still leaves the memory copy. Stored
     * eviction removes the smallest "time", and a missing time reads as 0; apply() writes
     * asynchronously.
     */
    static synchronized void put(String key, List<VideoItem> items, android.content.SharedPreferences p) { put(key,items); try{JSONObject all=new JSONObject(p.getString("videos_feed_cache","{}")); JSONArray a=new JSONArray(); for(VideoItem i:items) a.put(new JSONObject().put("id",i.id).put("title",i.title).put("channel",i.channel).put("description",i.description).put("thumbnail",i.thumbnail).put("duration",i.duration).put("published",i.published).put("views",i.views).put("viewText",i.viewText)); all.put(key,new JSONObject().put("time",System.currentTimeMillis()).put("items",a)); while(all.length()>18){ String oldest=null; long oldestTime=Long.MAX_VALUE; for(Iterator<String> iterator = all.keys(); iterator.hasNext(); ){ final String currentKey = iterator.next(); final long time = all.getJSONObject(currentKey).optLong("time"); if(time < oldestTime){ oldestTime = time; oldest = currentKey; } } if(oldest==null) break; all.remove(oldest);} p.edit().putString("videos_feed_cache",all.toString()).apply(); }catch(Exception ignored){}
    }
    /**
     * Copies the list, so later changes to the caller's list do not reach the cache.
     */
    private static final class Entry { final long time; final List<VideoItem> items; Entry(List<VideoItem> v){this(v,System.currentTimeMillis());} Entry(List<VideoItem> v,long t){time=t;items=new ArrayList<>(v);} }
}
