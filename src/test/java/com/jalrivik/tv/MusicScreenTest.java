package com.jalrivik.tv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest extends ScreenTest {
    @Test public void startShowsTheSections() {
        System.out.println(texts());
        assertTrue(shows("Músicas para você"));
    }
}
