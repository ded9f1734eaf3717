/*
 * Data holder filled by Gson from one filter pack entry. Field names, snake_case ones included,
 * must match the JSON keys, since nothing here renames them, and only getters are exposed.
 */
package com.bravonex.imagelib.resources.filter;

/** A filter pack as the store's JSON lists it (read by Gson). */
public class FilterGroupBean {
    private long id;
    private String name;
    private String icon;
    private String banner;
    private String pkgName;
    private String path;
    private int version;
    private int pkg_size;
    /**
     * Gson keeps this default when the JSON has no price key, because the class has a no-argument
     * constructor that runs the field initializers; the other fields fall back to 0, 0.0 or null.
     */
    private String price = "0";
    private double points;
    private String product_id;
    private int type;
    private int is_new;
    private int is_local;
    private int algorithm;
    private String barBgcolor;
    private Preview preview;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getIcon() { return icon; }
    public String getBanner() { return banner; }
    public String getPkgName() { return pkgName; }
    public String getPath() { return path; }
    public int getVersion() { return version; }
    public int getPkg_size() { return pkg_size; }
    public String getPrice() { return price; }
    public double getPoints() { return points; }
    public String getProduct_id() { return product_id; }
    public int getType() { return type; }
    public int getIs_new() { return is_new; }
    public int getIs_local() { return is_local; }
    public int getAlgorithm() { return algorithm; }
    public String getBarBgcolor() { return barBgcolor; }
    public Preview getPreview() { return preview; }

    /** The pack's preview images: count files named base_url01.png, base_url02.png, ... */
    public static class Preview {
        private String bgcolor;
        /**
         * count and base_url together name the preview files, so a count of 0 gives no file names.
         */
        private int count;
        private String base_url;

        public String getBgcolor() { return bgcolor; }
        public int getCount() { return count; }
        public String getBase_url() { return base_url; }
    }
}
