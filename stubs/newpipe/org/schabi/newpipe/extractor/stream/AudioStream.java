/* Stand-in for the NewPipe extractor (not the real library): one audio stream of a song. */
package org.schabi.newpipe.extractor.stream;

public final class AudioStream {
    private final String content;
    private final boolean url;
    private final int averageBitrate;

    AudioStream(String content, boolean url, int averageBitrate) {
        this.content = content;
        this.url = url;
        this.averageBitrate = averageBitrate;
    }

    public boolean isUrl() { return url; }

    public int getAverageBitrate() { return averageBitrate; }

    public String getContent() { return content; }
}
