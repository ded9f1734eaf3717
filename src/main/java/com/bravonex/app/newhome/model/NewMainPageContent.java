package com.bravonex.app.newhome.model;

/**
 * The main-page content the user started the edit from.
 */
public class NewMainPageContent {
    private final String contentId;

    public NewMainPageContent(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }
}
