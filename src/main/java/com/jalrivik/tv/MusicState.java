/*
 * Keeps a music player's queue, play order and playback status in memory and round-trips them
 * through JSON. queue holds the tracks, order is a permutation of queue positions giving the play
 * sequence, and index is the current track's queue position, or -1 when there is none. The editing
 * methods change queue and order together, and advance walks order according to repeat and
 * shuffle. begin and pause bump revision, so a load started with a ticket from begin is accepted
 * only until the next begin or pause.
 */
package com.jalrivik.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicState {
    static final int REPEAT_OFF = 0, REPEAT_ALL = 1, REPEAT_ONE = 2;
    final List<MusicModels.Track> queue = new ArrayList<>();
    final List<Integer> order = new ArrayList<>();
    int index = -1, repeat = REPEAT_OFF;
    boolean shuffle, wantsPlayback;
    long position, revision;
    String status = "idle", error = "";

    MusicModels.Track current() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }
    boolean select(List<MusicModels.Track> tracks, int selected) {
        if (selected < 0 || selected >= tracks.size() || tracks.get(selected).unavailable) return false;
        List<MusicModels.Track> picked = new ArrayList<>();
        int at = -1;
        // Unavailable tracks are skipped and the queue is capped at 1000, so index is remapped:
        // tracks [A, B(unavailable), C] with selected 2 give queue [A, C] and index 1.
        for (int i = 0; i < tracks.size() && picked.size() < MusicModels.MAX_TRACKS; i++) {
            if (tracks.get(i).unavailable) continue;
            if (i == selected) at = picked.size();
            picked.add(tracks.get(i));
        }
        // The selected track can fall past the 1000 cap; the queue and playback then stay as
        // they were.
        if (at < 0) return false;
        pause();
        queue.clear();
        queue.addAll(picked);
        index = at;
        position = 0;
        error = "";
        status = "paused";
        reorder(new Random());
        return true;
    }
    void reorder(Random random) {
        order.clear();
        for (int i = 0; i < queue.size(); i++) order.add(i);
        if (shuffle && index >= 0) {
            // The current track stays first; the rest is shuffled behind it.
            order.remove((Integer) index);
            Collections.shuffle(order, random);
            order.add(0, index);
        }
    }
    void setShuffle(boolean enabled, Random random) { shuffle = enabled; reorder(random); }
    boolean advance(int direction, boolean ended, Random random) {
        if (current() == null) return false;
        // Only a natural end repeats one track; a manual skip, with ended false, moves on.
        if (ended && repeat == REPEAT_ONE) { position = 0; return true; }
        int place = order.indexOf(index) + (direction < 0 ? -1 : 1);
        if (place < 0 || place >= order.size()) {
            if (repeat != REPEAT_ALL) return false;
            if (direction > 0 && shuffle) {
                int previous = index;
                reorder(random);
                // Avoid replaying the last track right after a wrap-around reshuffle.
                if (order.size() > 1 && order.get(0) == previous) Collections.swap(order, 0, 1);
            }
            place = direction < 0 ? order.size() - 1 : 0;
        }
        index = order.get(place);
        position = 0;
        return true;
    }
    void enqueue(MusicModels.Track track) {
        // Appended tracks go to the end of order even when shuffle is on; with no current track,
        // index becomes 0 and status paused.
        if (track.unavailable || queue.size() >= MusicModels.MAX_TRACKS) return;
        queue.add(track);
        order.add(queue.size() - 1);
        if (index < 0) {
            index = 0;
            status = "paused";
        }
    }
    void remove(int at) {
        if (at < 0 || at >= queue.size()) return;
        boolean removingCurrent = at == index;
        int replacement = -1;
        if (removingCurrent) {
            // The replacement is the next track in play order, else the previous one, read before
            // any indices shift.
            int place = order.indexOf(at);
            if (place + 1 < order.size()) replacement = order.get(place + 1);
            else if (place > 0) replacement = order.get(place - 1);
            pause();
            position = 0;
        }
        queue.remove(at);
        order.remove((Integer) at);
        // Order [3,1,0,2] with at 1 becomes [2,0,1], and a replacement of 0, being below at, keeps
        // index 0.
        for (int i = 0; i < order.size(); i++) if (order.get(i) > at) order.set(i, order.get(i) - 1);
        if (removingCurrent) {
            if (replacement < 0) index = -1;
            else if (replacement > at) index = replacement - 1;
            else index = replacement;
        } else if (index > at) index--;
        if (queue.isEmpty()) {
            index = -1;
            status = "idle";
        }
        error = "";
    }
    void moveInOrder(int at, int delta) {
        // at is a queue position; its slot in play order is swapped with the slot delta away, or
        // nothing happens when either is out of range.
        int place = order.indexOf(at), target = place + delta;
        if (place >= 0 && target >= 0 && target < order.size()) Collections.swap(order, place, target);
    }
    void clear() {
        pause();
        queue.clear();
        order.clear();
        index = -1;
        position = 0;
        status = "idle";
        error = "";
    }
    long begin() { revision++; wantsPlayback = true; status = "loading"; error = ""; return revision; }
    boolean accepts(long ticket) { return revision == ticket && wantsPlayback; }
    void pause() { revision++; wantsPlayback = false; status = current() == null ? "idle" : "paused"; }
    JSONObject json() {
        try {
            JSONArray tracks = new JSONArray(), sequence = new JSONArray();
            for (MusicModels.Track t : queue) tracks.put(t.json());
            for (int n : order) sequence.put(n);
            return new JSONObject().put("queue", tracks).put("index", index).put("position", position)
                    .put("shuffle", shuffle).put("repeat", repeat).put("order", sequence);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    static MusicState restore(JSONObject j) {
        MusicState s = new MusicState();
        if (j == null) return s;
        List<MusicModels.Track> old = MusicModels.tracks(j.optJSONArray("queue"));
        int oldIndex = j.optInt("index", -1);
        for (int i = 0; i < old.size(); i++) {
            if (old.get(i).unavailable) continue;
            if (i == oldIndex) s.index = s.queue.size();
            s.queue.add(old.get(i));
        }
        // Position is clamped to 0..duration*1000, or to 86,400,000 when duration is not positive;
        // if the saved current track was dropped, the first track becomes current.
        if (s.index >= 0) s.position = Math.max(0, Math.min(j.optLong("position", 0), s.current().duration > 0 ? s.current().duration * 1000L : 86_400_000L));
        else if (!s.queue.isEmpty()) s.index = 0;
        s.shuffle = j.optBoolean("shuffle", false);
        int repeat = j.optInt("repeat", REPEAT_OFF);
        s.repeat = repeat >= REPEAT_OFF && repeat <= REPEAT_ONE ? repeat : REPEAT_OFF;
        s.reorder(new Random());
        JSONArray saved = j.optJSONArray("order");
        // The saved order is only reused when no track was dropped and it is a full permutation.
        if (s.queue.size() == old.size() && saved != null && saved.length() == s.queue.size()) {
            List<Integer> restored = new ArrayList<>();
            for (int i = 0; i < saved.length(); i++) {
                int value = saved.optInt(i, -1);
                // An out-of-range or repeated entry discards the whole saved order, so [2,0,2]
                // fails at its second 2 and the fresh order stays.
                if (value < 0 || value >= s.queue.size() || restored.contains(value)) {
                    restored.clear();
                    break;
                }
                restored.add(value);
            }
            if (restored.size() == s.queue.size()) {
                s.order.clear();
                s.order.addAll(restored);
            }
        }
        // Restored state never auto-plays: pause clears wantsPlayback and sets paused or idle.
        s.pause();
        return s;
    }
}
