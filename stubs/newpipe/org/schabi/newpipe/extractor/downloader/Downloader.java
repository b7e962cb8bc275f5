/* Stand-in for the NewPipe extractor (not the real library): what the app gives to make requests. */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
