/*
 * Runs ImageSearchClient against pages from the test app server and checks the parsed items and
 * offset paging, then the null result when the server address points where nothing listens.
 */
package com.bravonex.cloudlib.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravonex.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The image-search page is parsed into results: inline thumbnails are decoded, linked ones kept as
 * URLs, pages are asked from the offset after the results so far; a failed search gives null.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSearchClientTest {

    @Test
    public void resultsParsedFromThePageAndPagedByOffset() throws Exception {
        List<SearchPhotoItem> first = new ImageSearchClient().searchImages("flower", 0);
        assertEquals(3, first.size());
        assertNotNull(first.get(0).getThumbnailData());
        assertTrue(first.get(0).getThumbnailData().length > 0);
        assertNull(first.get(1).getThumbnailData());
        assertTrue(first.get(1).getThumbnailUrl().startsWith(AppServer.url() + "/files/imagesearch/"));
        assertTrue(first.get(2).getOriginalUrl().endsWith("/files/imagesearch/green-leaf.png"));

        // Offset 1 skips one result, so this page starts at the first page's second item.
        List<SearchPhotoItem> next = new ImageSearchClient().searchImages("flower", 1);
        assertEquals(2, next.size());
        assertEquals(first.get(1).getOriginalUrl(), next.get(0).getOriginalUrl());
    }

    @Test
    public void unreachablePageGivesNull() throws Exception {
        String server = System.getProperty("app.server");
        // Nothing listens on port 1 of the loopback address, so the connection fails; the old
        // property is put back in finally so later tests reach the server again.
        System.setProperty("app.server", "http://127.0.0.1:1");
        try {
            assertNull(new ImageSearchClient().searchImages("flower", 0));
        } finally {
            System.setProperty("app.server", server);
        }
    }
}
