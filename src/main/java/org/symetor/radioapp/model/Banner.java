package org.symetor.radioapp.model;

/**
 * One banner campaign: its image, the link a tap opens and the impression URLs to fetch.
 */
public class Banner {

    private String image, clickURL, impURL, imgImpressionHtml;

    public Banner(String image, String clickURL, String impURL, String imgImpressionHtml) {
        this.image = image;
        this.clickURL = clickURL;
        this.impURL = impURL;
        this.imgImpressionHtml = imgImpressionHtml;
    }

    public String getClickURL() {
        return clickURL;
    }

    public String getImpURL() {
        return impURL;
    }

    public String getImgImpressionHtml() {
        return imgImpressionHtml;
    }
}
