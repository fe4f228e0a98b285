package org.symetor.radioapp.database;

/**
 * One row of the versions table: the VersionType ordinal as id and the stored version value.
 */
public class Version {

    private int id;
    private String value;

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
