/*
 * Builds a full HTML page that hosts the YouTube IFrame player for one video id, and maps player
 * error codes to Portuguese messages. The page exposes window.ytSnapshot and window.ytCommand so
 * host code running JavaScript in the page can poll state and send commands. The player's origin
 * parameter comes from an application id that must look like a dotted package name.
 */
package com.renbelio.ottpro.youtube;

final class YouTubeEmbed {
    static String origin(String applicationId) {
        if (applicationId == null || !applicationId.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) {
            throw new IllegalArgumentException("Invalid application identity");
        }
        return "https://" + applicationId;
    }

    /**
     * Accepts only ids of exactly 11 letters, digits, '_' or '-', which keeps quotes out of the
     * src attribute. A bad id returns a plain error page, but a bad application id still throws
     * through origin.
     */
    static String html(String id, String applicationId) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) return "<html><body style='background:#000;color:#fff'>Vídeo indisponível.</body></html>";
        // Before onReady, ytSnapshot returns only the status flags (state -1) and ytCommand does
        // nothing. Toggle pauses when the state is 1 and plays otherwise; forward and rewind seek
        // 10 seconds, and rewind stops at 0. The API script loads last, after its ready callback
        // is defined.
        return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
                + "<style>html,body{margin:0;width:100%;height:100%;background:#000;overflow:hidden}"
                + "iframe{border:0;width:100%;height:100%}</style></head><body>"
                + "<iframe id='player' title='YouTube player' referrerpolicy='strict-origin-when-cross-origin' src='https://www.youtube.com/embed/" + id
                + "?enablejsapi=1&origin=" + origin(applicationId) + "&autoplay=1&controls=1&rel=0&playsinline=1&fs=1' allow='autoplay; encrypted-media; picture-in-picture; fullscreen' allowfullscreen></iframe>"
                + "<script>var player;var playbackStatus={ready:false,state:-1,error:0,autoplayBlocked:false};"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{events:{onReady:function(){playbackStatus.ready=true;},"
                + "onStateChange:function(e){playbackStatus.state=e.data;},"
                + "onError:function(e){playbackStatus.error=e.data;},onAutoplayBlocked:function(){playbackStatus.autoplayBlocked=true;}}});}"
                + "window.ytSnapshot=function(){var s=Object.assign({},playbackStatus);if(playbackStatus.ready){try{s.time=player.getCurrentTime();"
                + "s.duration=player.getDuration();s.state=player.getPlayerState();s.muted=player.isMuted();s.volume=player.getVolume();"
                + "s.loaded=player.getVideoLoadedFraction();}catch(e){}}return s;};"
                + "window.ytCommand=function(action){if(!playbackStatus.ready)return;if(action==='toggle'){player.getPlayerState()===1?player.pauseVideo():player.playVideo();}"
                + "else if(action==='forward'){player.seekTo(player.getCurrentTime()+10,true);}else if(action==='rewind'){player.seekTo(Math.max(0,player.getCurrentTime()-10),true);}};</script>"
                + "<script src='https://www.youtube.com/iframe_api'></script></body></html>";
    }

    /**
     * 101 and 150 share one message; any unlisted code falls to the default, which shows the
     * number.
     */
    static String errorMessage(int code) {
        switch (code) {
            case 2:
                return "Identificador de vídeo inválido.";
            case 5:
                return "O player HTML5 não conseguiu reproduzir este vídeo neste dispositivo.";
            case 100:
                return "Este vídeo foi removido, é privado ou está indisponível.";
            case 101:
            case 150:
                return "O responsável por este vídeo não permite reprodução incorporada.";
            case 153:
                return "O YouTube não reconheceu a identificação do aplicativo. Tente novamente mais tarde.";
            default:
                return "O YouTube não disponibilizou a reprodução neste dispositivo (código " + code + ").";
        }
    }
}
