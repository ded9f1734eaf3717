/*
 * Builds an image search URL from a query and page number, downloads the result page, and parses
 * it with Jsoup into SearchPhotoItem objects. searchImages drives the flow and gets the raw HTML
 * from downloadPage. Each result div yields an item holding either decoded inline JPEG thumbnail
 * bytes or a thumbnail URL, plus the original image URL; any failure makes searchImages return
 * null.
 */
package com.bravonex.cloudlib.google;

import android.text.TextUtils;

import com.bravonex.app.iab.Base64Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageSearchClient {
    public ImageSearchClient() {
    }

    public List<SearchPhotoItem> searchImages(String query, int pageIndex) throws Exception {
        // On this machine the system property "app.server" points the search at its stand-in.
        String server = System.getProperty("app.server");
        String imgSearchBase = (server != null ? server + "/imagesearch" : "http://www.google.com") + "/search?tbm=isch&gws_rd=cr,ssl&start=";
        // The start parameter is pageIndex plus one, so page 0 requests start=1 and page 2
        // requests start=3.
        int picOffset = pageIndex + 1;

        List<SearchPhotoItem> results = null;
        try {
            String url = imgSearchBase + picOffset + "&q=";
            // UTF-8 encoding keeps spaces and symbols URL-safe, e.g. "red cat" becomes "red+cat".
            String queryString = URLEncoder.encode(query, "utf-8");
            String fullQuery = url + queryString;

            String content = this.downloadPage(fullQuery);
            Document doc = Jsoup.parse(content);
            // parse the result
            final Elements divs = doc.select("div.islrtb.isv-r");
            results = new ArrayList<SearchPhotoItem>();
            for (Element ele : divs) {
                SearchPhotoItem data = new SearchPhotoItem();
                // selectFirst returns null when a result div has no img; such divs are skipped.
                Element img = ele.selectFirst("img");
                if (img == null)
                    continue;
                String param = img.attr("src");
                // The prefix may sit anywhere in src, not only at its start; attr returns an empty
                // string for a missing attribute, so param is not null here.
                int prefixStart = param.indexOf("data:image/jpeg;base64,");
                if (!TextUtils.isEmpty(param) && prefixStart >= 0) {
                    int prefixLen = "data:image/jpeg;base64,".length();
                    // The substring starts right after the data-URI prefix.
                    int dataStart = prefixStart + prefixLen;
                    data.setThumbnailData(Base64Util.decode(param.substring(dataStart)));
                } else {
                    // Without an inline JPEG the data-src attribute supplies the thumbnail URL,
                    // which may be an empty string.
                    param = img.attr("data-src");
                    data.setThumbnailUrl(param);
                }
                data.setOriginalUrl(ele.attr("data-ou"));
                // Items with neither thumbnail bytes nor a non-empty thumbnail URL are dropped, so
                // an empty list means the page parsed but held no usable images.
                if (data.getThumbnailData() != null || !TextUtils.isEmpty(data.getThumbnailUrl()))
                    results.add(data);
            }
        } catch (Exception e) {
            // Any exception discards partial results and yields null, which callers must handle
            // apart from an empty list.
            e.printStackTrace();
            return null;
        }
        return results;
    }

    private String downloadPage(String url) throws Exception {
        URL destUrl = new URL(url);
        URLConnection urlConnection = destUrl.openConnection();
        // Both the connect phase and reads have a 10 second limit.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        urlConnection.setRequestProperty("User-agent", "Mozilla/5.0 (Linux; Android 4.0.4) AppleWebKit/535.19 (KHTML) Chrome Mobile");
        InputStream iStream = urlConnection.getInputStream();
        try {
            InputStreamReader iStreamReader = new InputStreamReader(iStream, "UTF-8");

            BufferedReader bufferedReader = new BufferedReader(iStreamReader);
            StringBuffer buffer = new StringBuffer();
            String line;
            // readLine strips line breaks, so lines are joined without separators before parsing.
            while ((line = bufferedReader.readLine()) != null) {
                //Append Response To Buffer As Its Read
                buffer.append(line);
            }
            bufferedReader.close();
            iStreamReader.close();
            return buffer.toString();
        } finally {
            // Closing in finally releases the stream even if reading throws.
            iStream.close();
        }
    }
}
