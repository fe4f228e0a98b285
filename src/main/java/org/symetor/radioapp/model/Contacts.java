/*
 * Holds a station's contact details as a serializable value object and derives display names from
 * stored links. The Facebook page name is cut from the Facebook URL and URL-decoded, and the site
 * name is the last path segment of the SITE_URL string resource.
 */
package org.symetor.radioapp.model;

import android.content.Context;

import java.io.Serializable;
import java.net.URLDecoder;

import org.communicorpbulgaria.radioappcore.R;

public class Contacts implements Serializable {

    private static final long serialVersionUID = 1627311865472707813L;

    private String name, email, marketingEmail, phone, facebook;

    public Contacts(String name  ,String phone, String email, String marketingEmail, String facebook) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.marketingEmail = marketingEmail;
        this.facebook = facebook;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getMarketingEmail() {
        return marketingEmail;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getFacebookName() {
        try {
            // 13 is the length of "facebook.com/", so only the text after it is kept; for example
            // ".../facebook.com/My%20Page" decodes to "My Page". A null facebook throws inside the
            // try, and the catch returns an empty string.
            String name = facebook.substring(facebook.indexOf("facebook.com/")+13, facebook.length());
            return URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getSiteUrl(Context context) {
        return context.getResources().getString(R.string.SITE_URL);
    }

    public String getSiteName(Context context) {
        String url = getSiteUrl(context);
        // Keeps the text after the last slash, so "a/b/name" gives "name", and a URL ending in a
        // slash gives an empty string.
        return url.substring(url.lastIndexOf("/")+1, url.length());
    }

}
