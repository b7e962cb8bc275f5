/*
 * Holds the music feature's on/off state and URL helpers. The constructor leaves problem empty
 * only when the app settings enable music, and available() reads that. base and auth are always
 * null. The static helpers filter URLs. clean() rejects embedded credentials, queries and
 * fragments, and accepts plain HTTP only for local hosts in debug mode. artwork() narrows this
 * further to a fixed set of image hosts.
 */
package com.jalrivik.tv;

import okhttp3.HttpUrl;

import java.io.IOException;

import org.json.JSONObject;

final class MusicConfig {

    final String problem;
    final HttpUrl base = null;
    final HttpUrl auth = null;
    final boolean signed;

    MusicConfig(JSONObject app, String panelUrl, boolean debug) {
        signed = false;
        // A missing key falls back to "0", and any value other than exactly "1", such as "true",
        // disables music.
        problem = "1".equals(app.optString("music_enabled", "0")) ? ""
                : "Músicas indisponíveis no momento. Fale com o suporte.";
    }

    static String trim(String value) {
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    static HttpUrl clean(String value, boolean debug) {
        HttpUrl url = HttpUrl.parse(value);
        if (url == null || !url.username().isEmpty() || !url.password().isEmpty()
                || url.query() != null || url.fragment() != null) return null;
        String host = url.host();
        // OkHttp reports IPv6 hosts without brackets, so "::1" matches a bracketed loopback URL.
        boolean local = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("::1");
        return url.isHttps() || (debug && local && url.scheme().equals("http")) ? url : null;
    }

    static boolean sameOrigin(HttpUrl first, HttpUrl second) {
        // OkHttp's port() is the effective port, so an explicit :443 matches an https URL that
        // gives no port.
        return first.scheme().equals(second.scheme()) && first.host().equals(second.host())
                && first.port() == second.port();
    }

    boolean available() { return problem.isEmpty(); }

    HttpUrl endpoint(String path) {
        if (!available()) throw new IllegalStateException("Música não configurada");
        return base.newBuilder().addPathSegment("api").addPathSegments(path).build();
    }

    boolean backend(HttpUrl url) {
        return base != null && sameOrigin(base, url)
                && url.encodedPath().startsWith(base.encodedPath() + "api/")
                && url.username().isEmpty() && url.password().isEmpty()
                && url.fragment() == null;
    }

    HttpUrl audio(String source, String videoId) throws IOException {
        HttpUrl trusted = endpoint("youtube/audio/" + videoId);
        HttpUrl actual = source.startsWith("/api/") ? base.resolve(source.substring(1)) : base.resolve(source);
        if (actual == null || !actual.equals(trusted)) throw new IOException("Endereço de áudio não autorizado pelo serviço.");
        return actual;
    }

    /** Keeps only HTTPS artwork URLs on known YouTube image hosts; anything else becomes empty. */
    static String artwork(String value) {
        // Debug is fixed to false here, so a local HTTP artwork URL is never accepted.
        HttpUrl url = clean(value, false);
        if (url == null) return "";
        String host = url.host();
        return host.equals("yt3.googleusercontent.com") || host.equals("lh3.googleusercontent.com")
                || host.equals("yt3.ggpht.com") || host.equals("i.ytimg.com") ? url.toString() : "";
    }
}
