/*
 * Plain bean for one industry product's version record and the list of captions that belong to it.
 */
package kd.bos.dbversion;

import java.util.ArrayList;
import java.util.List;

/**
 * 行业产品版本及其版本描述
 */
public class IndustryVersionInfo {
    private long id;
    private String productNumber;
    private String isv;
    private String version;
    /**
     * Upgrade time is kept as text, and no format is enforced here.
     */
    private String upgradeTime;
    private String productName;
    /**
     * Never null: it starts empty, and setVerCaption replaces null with a new empty list.
     */
    private List<VersionCaptionInfo> verCaption = new ArrayList<>();

    public IndustryVersionInfo() {
    }

    /**
     * id, upgrade time and product name keep their defaults (0, null, null) until they are set.
     */
    public IndustryVersionInfo(String productNumber, String isv, String version) {
        this.productNumber = productNumber;
        this.isv = isv;
        this.version = version;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpgradeTime() {
        return upgradeTime;
    }

    public void setUpgradeTime(String upgradeTime) {
        this.upgradeTime = upgradeTime;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Returns the live list, so adding to it changes this object.
     */
    public List<VersionCaptionInfo> getVerCaption() {
        return verCaption;
    }

    public void setVerCaption(List<VersionCaptionInfo> verCaption) {
        this.verCaption = verCaption == null ? new ArrayList<>() : verCaption;
    }
}
