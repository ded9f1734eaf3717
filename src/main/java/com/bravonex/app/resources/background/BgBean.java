/*
 * Plain holder that Gson fills from one server background entry; the field names match the JSON
 * keys, which is why several use underscores. parseJson4Bg in BeiJingResourcesInfo reads it
 * through the getters and copies the values onto a resource info. Missing numeric keys stay 0,
 * which matters downstream: is_new and is_local take effect only at 1, and zero points become an
 * empty string.
 */
package com.bravonex.app.resources.background;

public class BgBean {

    private int id;
    private String path;
    private String banner;
    private String icon;
    private String pkgName;
    private int pkg_size;
    private String name;
    private int version;
    private int is_new;
    private int is_local;
    private int type;
    /**
     * Gson matches on the field name, so the JSON key is bg_type even though the accessors are
     * named getBgType and setBgType.
     */
    private int bg_type;
    private float price;
    /**
     * Arrives as a float, and the mapping truncates it to an integer string.
     */
    private float points;
    /**
     * Nested object giving the preview base URL and the number of numbered images.
     */
    private PreviewBean preview;
    /**
     * Prefix for the numbered content file names inside the package, such as the prefix followed
     * by 01.png.
     */
    private String file_prefix;
    private String product_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getPkg_size() {
        return pkg_size;
    }

    public void setPkg_size(int pkg_size) {
        this.pkg_size = pkg_size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getIs_new() {
        return is_new;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public int getIs_local() {
        return is_local;
    }

    public void setIs_local(int is_local) {
        this.is_local = is_local;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBgType() {
        return bg_type;
    }

    public void setBgType(int bg_type) {
        this.bg_type = bg_type;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setPoints(float points) {
        this.points = points;
    }

    public float getPoints() {
        return points;
    }

    public PreviewBean getPreview() {
        return preview;
    }

    public void setPreview(PreviewBean preview) {
        this.preview = preview;
    }

    public String getFile_prefix() {
        return file_prefix;
    }

    public void setFile_prefix(String file_prefix) {
        this.file_prefix = file_prefix;
    }

    /**
     * count decides how many preview and content names are generated; a count of 0 or a missing
     * base_url produces none.
     */
    public static class PreviewBean {

        private String base_url;
        private int count;

        public String getBase_url() {
            return base_url;
        }

        public void setBase_url(String base_url) {
            this.base_url = base_url;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
