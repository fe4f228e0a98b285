package org.symetor.radioapp.model;

import java.io.Serializable;

/**
 * The about page as the API sends it.
 */
public class AboutRadio implements Serializable {

    private static final long serialVersionUID = 4107262516034117371L;

    private String body;

    public String getBody() {
        return body;
    }
}
