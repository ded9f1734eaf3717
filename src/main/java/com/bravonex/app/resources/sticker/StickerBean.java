/*
 * Holds one sticker pack's fields, read only through getters. No constructor or setter here
 * assigns them, so each field keeps its Java default (null for strings and preview, 0 for numbers)
 * unless it is filled from outside the class. The nested preview holder works the same way.
 */
package com.bravonex.app.resources.sticker;

/**
 * Gson mapping of one sticker pack of the server's list (a missing class: written from its reader,
 * StickerInfo.parserJson4Sticker); the field names are the JSON keys.
 */
public class StickerBean {
    private String id;
    private int version;
    private String pkgName;
    private String path;
    private float price;
    private float points;
    private String product_id;
    private int type;
    /**
     * is_new and is_local are ints rather than booleans, so callers compare them to numbers; a
     * missing key reads as 0.
     */
    private int is_new;
    private int is_local;
    private String icon;
    private String banner;
    private int pkg_size;
    private String name;
    /**
     * Null when the pack has no preview entry, so getPreview callers must check it before reading
     * the nested fields.
     */
    private PreviewBean preview;

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getPath() {
        return path;
    }

    public float getPrice() {
        return price;
    }

    public float getPoints() {
        return points;
    }

    public String getProduct_id() {
        return product_id;
    }

    public int getType() {
        return type;
    }

    public int getIs_new() {
        return is_new;
    }

    public int getIs_local() {
        return is_local;
    }

    public String getIcon() {
        return icon;
    }

    public String getBanner() {
        return banner;
    }

    public int getPkg_size() {
        return pkg_size;
    }

    public String getName() {
        return name;
    }

    public PreviewBean getPreview() {
        return preview;
    }

    /** The pack's preview images: base_url + "01.png" ... and their background colour. */
    public static class PreviewBean {
        private String bgcolor;
        /**
         * A missing count reads as 0 and a missing base_url as null.
         */
        private int count;
        private String base_url;

        public String getBgcolor() {
            return bgcolor;
        }

        public int getCount() {
            return count;
        }

        public String getBase_url() {
            return base_url;
        }
    }
}
