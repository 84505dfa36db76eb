/*
 * Checks the home screen's banner carousel. The prev and next buttons step through the banners and
 * update the n/total indicator, and the flipper also advances by itself after a delay. Tapping a
 * banner either opens the image-and-text page or sends a view intent straight to its link,
 * depending on which fields the banner has in the sample config.
 */
package com.sd.sota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

public class BannerTest extends AppTestBase {

    @Test
    public void prevAndNextFlipOnlyWithTwoOrMoreBanners() throws Exception {
        // With the sample config's two banners, next moves from 1/2 to 2/2 and wraps back to 1/2,
        // and prev from 1/2 wraps to 2/2.
        main home = home(server.sampleConfig());
        click(home, R.id.btnNext);
        assertEquals("2/2", text(home, R.id.tvIndicator));
        click(home, R.id.btnNext);
        assertEquals("1/2", text(home, R.id.tvIndicator));
        click(home, R.id.btnPrev);
        assertEquals("2/2", text(home, R.id.tvIndicator));

        // Removing index 1 leaves a single banner; freshProcess runs before the second home screen
        // so it starts over with that one-banner config.
        JSONObject one = server.sampleConfig();
        one.getJSONArray("banners").remove(1);
        freshProcess();
        main single = home(one);
        click(single, R.id.btnNext);
        assertEquals("1/1", text(single, R.id.tvIndicator));
        // With one banner, next must change neither the indicator nor the displayed child.
        assertEquals(0, (int) read(() -> single.viewFlipper.getDisplayedChild()));
    }

    @Test
    public void bannersFlipByThemselvesEveryFourSeconds() throws Exception {
        main home = home(server.sampleConfig());
        long begin = System.currentTimeMillis();
        waitUntil("the automatic flip", () -> "2/2".equals(home.indicatorView.getText().toString()));
        // More than three seconds elapsed shows the flip waits for its interval instead of
        // happening at once.
        assertTrue(System.currentTimeMillis() - begin > 3000);
        onMain(() -> home.finish());
    }

    @Test
    public void bannerWithTextOpensItsPageWithImageTextAndLink() throws Exception {
        main home = home(server.sampleConfig());
        // The first sample banner has text, so tapping it opens main_png with the banner's image
        // URL as an extra.
        click(home.viewFlipper.getChildAt(0));
        main_png ad = follow(main_png.class);
        assertEquals(server.url("/files/b1.png"), ad.getIntent().getStringExtra("image_url"));
        waitUntil("the banner image", () -> ((ImageView) ad.findViewById(R.id.ivAdImage)).getDrawable() != null);
        assertEquals("新应用上架", text(ad, R.id.tvAdText));
        assertTrue(shown(ad, R.id.tvAdText));
        click(ad, R.id.btnAdLink);
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://app-site.example/news", link.getDataString());
        click(ad, R.id.ivBack);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void bannerWithOnlyALinkOpensTheLink() throws Exception {
        main home = home(server.sampleConfig());
        // The second banner has only a link, so the tap starts a view intent for that link and
        // opens no detail page.
        click(home.viewFlipper.getChildAt(1));
        Intent link = nextStarted();
        assertNotNull(link);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://app-site.example/", link.getDataString());
    }
}
