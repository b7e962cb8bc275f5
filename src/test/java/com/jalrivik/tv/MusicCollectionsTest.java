/*
 * Drives MainActivity through ScreenTest's text-based clicks to check the queue, the library of
 * favorites, saved albums and history, and playlists. It also checks state that survives
 * rebuilding the activity, the remote keyboard on a TV, D-pad focus after actions and
 * LoginKeyboardController's field routing. Because click waits for loads through settle, each
 * assertion sees the screen after its action has finished.
 */
package com.jalrivik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Queue, library, playlists, keeping state and the login keyboard helper, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class MusicCollectionsTest extends ScreenTest {
    /**
     * Opens the album tile on the start screen, so later indexes refer to this album's track list.
     */
    void openAlbum() { click("Roda no Cerrado · Samba do Cerrado"); }

    @Test public void queueAddsMovesRemovesAndClears() {
        openAlbum();
        // The index counts matching buttons in view order, so this queues the first three tracks.
        for (int i = 0; i < 3; i++) click("+ Fila", i);
        click("Fila");
        assertTrue(shows("▶ 1. Roda de Samba"));
        assertTrue(shows("3. Samba do Planalto"));
        // Moving the first entry down swaps it with the second, and the ▶ mark moves with Roda de
        // Samba to position 2.
        click("Descer", 0);
        assertTrue(shows("▶ 2. Roda de Samba"));
        assertTrue(shows("1. Ipê Amarelo"));
        // Index 2 is the third entry, so only positions 1 and 2 remain.
        click("Remover", 2);
        assertFalse(shows("3. "));
        click("Limpar fila");
        assertTrue(shows("A fila está vazia."));
        assertTrue(activity.music.state.queue.isEmpty());
    }

    @Test public void libraryKeepsFavoritesSavedAlbumsAndHistory() {
        openAlbum();
        // Favorites the first track, saves the second, saves the album and plays the third, which
        // is why the history starts with sCerrado003.
        click("Favoritar", 0);
        click("Salvar", 1);
        click("Salvar álbum");
        click("Tocar", 2);
        click("Biblioteca");
        assertTrue(shows("Favoritas"));
        assertTrue(texts().contains("Roda de Samba — Samba do Cerrado (3:07)"));
        assertTrue(texts().contains("Ipê Amarelo — Samba do Cerrado (3:23)"));
        assertTrue(texts().contains("Roda no Cerrado — Samba do Cerrado"));
        assertEquals("sCerrado003", activity.music.library.history().get(0).id);
        click("Limpar histórico");
        assertTrue(activity.music.library.history().isEmpty());
        click("Desfavoritar", 0);
        assertTrue(activity.music.library.favoriteIds.isEmpty());
        // Abrir opens the saved album, whose last track is the 12th.
        click("Abrir");
        assertTrue(shows("12. Samba de Despedida"));
    }

    @Test public void playlistsAreCreatedRenamedFilledAndDeleted() {
        click("Playlists");
        click("Criar");
        assertEquals("Informe um nome para a playlist.", ShadowToast.getTextOfLatestToast());
        // The name field is the first child of the row that holds the Criar button.
        EditText name = (EditText) ((LinearLayout) find("Criar", 0, true).getParent()).getChildAt(0);
        name.setText("Festa");
        click("Criar");
        name = (EditText) ((LinearLayout) find("Criar", 0, true).getParent()).getChildAt(0);
        name.setText("Festa junina");
        click("Renomear");
        // The number in brackets counts the playlist's tracks, still 0 after the rename.
        assertTrue(shows("Festa junina (0)"));
        click("Início");
        openAlbum();
        // Each + Playlist is followed by a click on the playlist's name; indexes 3 and 4 add the
        // fourth and fifth tracks, so the count becomes 2.
        click("+ Playlist", 3);
        click("Festa junina");
        click("+ Playlist", 4);
        click("Festa junina");
        click("Playlists");
        assertTrue(shows("Festa junina (2)"));
        click("Abrir");
        // Removing the first entry drops Chuva no Cerrado, so playing the playlist starts on the
        // remaining sCerrado005.
        click("Remover da playlist", 0);
        assertFalse(shows("1. Chuva no Cerrado"));
        click("Tocar playlist");
        assertEquals("sCerrado005", activity.music.state.current().id);
        click("Playlists");
        click("Excluir");
        assertTrue(shows("Nenhuma playlist."));
    }

    @Test public void libraryAndQueueComeBackPausedAfterARestart() {
        openAlbum();
        // Tocar tudo queues the album's 12 tracks and + Fila adds one more, which gives the 13
        // checked after the restart.
        click("Tocar tudo");
        click("Favoritar", 1);
        click("+ Fila", 4);
        // The first activity runs all the way to destroy before a new one is built, so the queue,
        // the current track and the favorites must outlive that instance.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        MusicScreen screen = activity.music;
        assertEquals("sCerrado001", screen.state.current().id);
        assertEquals(13, screen.state.queue.size());
        assertEquals("paused", screen.state.status);
        // The track comes back paused with no MediaPlayer until the play toggle is pressed.
        assertTrue(screen.player == null);
        assertTrue(shows("Roda de Samba — Samba do Cerrado · Pausado"));
        assertTrue(screen.library.favoriteIds.contains("sCerrado002"));
        screen.toggle.performClick();
        settle();
        assertTrue(screen.player.isPlaying());
    }

    /**
     * Sends a full down and up of the D-pad centre key, as a remote's OK press would.
     */
    void ok() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test public void remoteKeyboardTypesTheSearchOnATv() {
        // Sets up TV conditions: the leanback feature, non-touch mode and window focus.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        controller.windowFocusChanged(true);
        click("Buscar");
        ok();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog keyboard = ShadowDialog.getLatestDialog();
        assertTrue(keyboard.isShowing());
        // Keys are found by the tag remote-key- plus the key name. Typing l, u, z and done enters
        // luz, after which focus rests on the Buscar button.
        for (String key : new String[]{"l", "u", "z", "done"})
            keyboard.getWindow().getDecorView().findViewWithTag("remote-key-" + key).performClick();
        settle();
        assertEquals("Buscar", ((Button) activity.root.findFocus()).getText().toString());
        ok();
        settle();
        assertTrue(shows("Luz Acesa — Luz de MPB (3:34)"));
    }

    @Test public void focusStaysOnASearchResultsSaveAndStartsOnThePlaylistChoice() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // After search opens, the query field is the first child of the row holding the third view
        // whose text is exactly Buscar. Click index 2 presses that button.
        click("Buscar");
        ((EditText) ((LinearLayout) find("Buscar", 2, true).getParent()).getChildAt(0)).setText("luz");
        click("Buscar", 2);
        find("Salvar", 0, true).requestFocus();
        ok();
        settle();
        // After saving, the same button reads Remover dos salvos and keeps focus.
        assertEquals("Remover dos salvos", ((Button) activity.root.findFocus()).getText().toString());
        click("+ Playlist", 0);
        // Opening the playlist choice puts focus on its Voltar button.
        assertEquals("Voltar", ((Button) activity.root.findFocus()).getText().toString());
    }

    @Test public void installRoutesTheDpadBetweenTheFields() {
        EditText user = new EditText(activity), password = new EditText(activity);
        Button toggle = new Button(activity), enter = new Button(activity);
        LinearLayout form = activity.column();
        for (android.view.View v : new android.view.View[]{user, password, toggle, enter}) {
            v.setFocusable(true);
            form.addView(v);
        }
        activity.setContentView(form);
        // The four views are focusable children of one column. Install then sets the D-pad routes:
        // down from user reaches password, right and down from password reach toggle and enter,
        // and up returns to user.
        LoginKeyboardController.install(user, password, toggle, enter);
        user.requestFocus();
        user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(password.hasFocus());
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(toggle.hasFocus());
        password.requestFocus();
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(enter.hasFocus());
        password.requestFocus();
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(user.hasFocus());
    }
}
