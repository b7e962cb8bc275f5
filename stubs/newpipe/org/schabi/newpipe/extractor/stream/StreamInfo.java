/* Stand-in for the NewPipe extractor (not the real library): a song's audio streams, from /watch. */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;

import java.util.ArrayList;
import java.util.List;

public final class StreamInfo {
    private final List<AudioStream> audioStreams = new ArrayList<>();

    public static StreamInfo getInfo(YoutubeService service, String url) throws Exception {
        StreamInfo info = new StreamInfo();
        JSONArray audio = NewPipe.get("/watch?v=" + NewPipe.encode(NewPipe.id(url))).getJSONArray("audio");
        for (int i = 0; i < audio.length(); i++) {
            info.audioStreams.add(new AudioStream(audio.getJSONObject(i).getString("content"),
                    audio.getJSONObject(i).getBoolean("isUrl"), audio.getJSONObject(i).getInt("bitrate")));
        }
        return info;
    }

    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
