/*
 * Drives MainActivity from its start screen through the shared ScreenTest helpers. It checks the
 * section titles, the source mark's fading, discover paging, artist and text search, and an
 * album's full track list. It also checks playback with next, pause, auto-advance, repeat, shuffle
 * and the queue cap, leaving the app, and the message shown when music is turned off in config.
 */
package com.jalrivik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Start, discover, search, album, play and exit, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest extends ScreenTest {
    @Test public void startShowsTheFilledSections() {
        for (String title : new String[]{"Músicas para você", "Álbuns", "Artistas", "Playlists"}) assertTrue(shows(title));
        assertTrue(shows("Roda de Samba · Samba do Cerrado"));
        assertTrue(shows("Luz de MPB"));
        assertTrue(texts().contains("YouTube"));
        // The source mark fades with the alpha it is given.
        Drawable mark = find("YouTube", 0, true).getCompoundDrawables()[0];
        mark.setAlpha(128);
        int[] drawn = {-1};
        // The canvas records the alpha given to saveLayerAlpha and scales each round rect's paint
        // alpha by it, so 128 results either way. An opaque paint inside a 128 layer gives 255 ×
        // 128 / 255 = 128, and a 128 paint with no layer gives 128 × 255 / 255 = 128.
        mark.draw(new Canvas() {
            int layer = 255;
            @Override public int saveLayerAlpha(RectF bounds, int alpha) { layer = alpha; return save(); }
            // An unsigned shift right by 24 leaves only the colour's alpha byte, from 0 to 255.
            @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) { drawn[0] = (paint.getColor() >>> 24) * layer / 255; }
        });
        assertEquals(128, drawn[0]);
    }

    @Test public void discoverArrowsPageOnAndBack() {
        // The first section's next arrow is the second arrow on the page.
        arrows().get(1).performClick();
        settle();
        // The first section's header now names the source and the refresh time, its first-page
        // titles are gone and one line ends in página 2.
        assertTrue(shows("  YouTube Music · recomendações de busca · atualizado às"));
        assertFalse(shows("Roda de Samba"));
        assertTrue(texts().stream().anyMatch(t -> t.endsWith("página 2")));
        // Index 0 is the first section's previous arrow, which brings the first page back.
        arrows().get(0).performClick();
        settle();
        assertTrue(shows("Roda de Samba"));
    }

    /**
     * Walks the window's views breadth first and keeps the buttons whose content description is
     * either arrow label, so the list follows the order of the view tree.
     */
    java.util.List<android.widget.Button> arrows() {
        java.util.List<android.widget.Button> out = new java.util.ArrayList<>();
        java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
        todo.add(activity.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            android.view.View v = todo.poll();
            // String.valueOf turns a missing description into the text null, so buttons without a
            // description never match.
            if (v instanceof android.widget.Button && "Próximos títulos".contentEquals(String.valueOf(v.getContentDescription()))
                    || v instanceof android.widget.Button && "Títulos anteriores".contentEquals(String.valueOf(v.getContentDescription())))
                out.add((android.widget.Button) v);
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    @Test public void artistOpensItsSongSearch() {
        click("Maré Rock");
        // Clicking an artist sets the screen's query to the artist name and lists that artist's
        // songs.
        assertEquals("Maré Rock", activity.music.query);
        assertTrue(shows("Onda Forte — Maré Rock"));
        assertTrue(shows("Maré ao Vivo — Maré Rock"));
    }

    @Test public void searchListsSongsAndAlbumsAndRejectsOneLetter() {
        click("Buscar");
        android.widget.EditText field = (android.widget.EditText)
                ((android.view.ViewGroup) find("Buscar", 2, true).getParent()).getChildAt(0);
        field.setText("luz");
        click("Buscar", 2);
        assertTrue(shows("Luz Acesa — Luz de MPB (3:34)"));
        // Albums come in their own section, starting at page 1.
        assertTrue(shows("Álbuns · página 1"));
        // One letter is below the 2 to 150 range, so the message shows both on screen and as a
        // toast.
        field.setText("x");
        click("Buscar", 2);
        assertTrue(shows("Digite entre 2 e 150 caracteres."));
        assertEquals("Digite entre 2 e 150 caracteres.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void albumListsAllItsTracks() {
        click("Roda no Cerrado · Samba do Cerrado");
        // The header joins the artist and the track count, and both the first and the twelfth
        // tracks are listed.
        assertTrue(texts().contains("Samba do Cerrado · 12 faixas"));
        assertTrue(shows("1. Roda de Samba"));
        assertTrue(shows("12. Samba de Despedida"));
        click("Salvar álbum");
        assertTrue(activity.music.library.savedAlbumIds.contains("MPREb_RodaNoCerrado"));
    }

    @Test public void playStartsTheBestStreamMovesOnAndKeepsHistory() {
        click("Roda no Cerrado · Samba do Cerrado");
        click("Tocar tudo");
        MusicScreen screen = activity.music;
        assertTrue(screen.player.isPlaying());
        // The first track plays from its 160 m4a URL, the same choice MusicApiTest expects of
        // prepare.
        assertEquals(DataSource.toDataSource("https://audio.music.stub/sCerrado001/160.m4a"),
                shadowOf(screen.player).getDataSource());
        assertTrue(shows("Roda de Samba — Samba do Cerrado · Tocando"));
        click("Próxima");
        assertEquals("sCerrado002", screen.state.current().id);
        // Pausing sets the status to paused and drops the player, so the toggle has to create a
        // new one.
        click("Pausar");
        assertEquals("paused", screen.state.status);
        assertTrue(screen.player == null);
        screen.toggle.performClick();
        settle();
        // The track ends by itself and the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // Four minutes run past the 180 000 ms duration that ScreenTest gives every source, so the
        // track finishes and sCerrado003 starts.
        settle();
        assertEquals("sCerrado003", screen.state.current().id);
        // History lists the newest play first.
        assertEquals("sCerrado003", screen.library.history().get(0).id);
        assertEquals("sCerrado002", screen.library.history().get(1).id);
        click("Repetir: não");
        click("Aleatório: não");
        // One click each turns repeat to REPEAT_ALL and shuffle on.
        assertEquals(MusicState.REPEAT_ALL, screen.state.repeat);
        assertTrue(screen.state.shuffle);
        // A track past the 1000-track cap is refused, and the queue plays on as it was.
        List<MusicModels.Track> queue = new ArrayList<>(screen.state.queue);
        String status = screen.state.status;
        // select answers false for 1001 tracks, and the queue and status stay equal to the copies
        // taken before the call.
        assertFalse(screen.state.select(Collections.nCopies(1001, queue.get(0)), 1000));
        assertEquals(queue, screen.state.queue);
        assertEquals(status, screen.state.status);
    }

    @Test public void exitFinishesTheActivity() {
        click("Sair");
        assertTrue(activity.isFinishing());
    }

    @Test public void disabledMusicShowsTheProblem() throws Exception {
        // With music_enabled set to 0 in the repo config, a new MusicScreen shows the support
        // message, and Sair still finishes the activity.
        activity.repo.config.put("music_enabled", "0");
        new MusicScreen(activity).show();
        assertTrue(shows("Músicas indisponíveis no momento. Fale com o suporte."));
        click("Sair");
        assertTrue(activity.isFinishing());
    }
}
