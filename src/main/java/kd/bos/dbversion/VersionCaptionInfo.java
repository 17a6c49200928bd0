/*
 * Plain bean for one version caption, with its id and the name of its product.
 */
package kd.bos.dbversion;

/**
 * 版本描述
 */
public class VersionCaptionInfo {
    private long id;
    private String caption;
    private String productName;

    public VersionCaptionInfo() {
    }

    /**
     * Sets all three fields, whereas the no-arg constructor leaves id at 0 and the strings null.
     */
    public VersionCaptionInfo(long id, String caption, String productName) {
        this.id = id;
        this.caption = caption;
        this.productName = productName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
