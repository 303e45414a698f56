/*
 * Holds six independent display strings, each written by its own setter. Every field stays null
 * until its setter runs, and each getter returns whatever reference was last stored.
 */
package com.pelnovex.smartmesh.data.text;

public class TextInfo {

    private String title;
    private String subtitle;
    private String footer;
    private String primaryText;
    private String secondaryText;
    private String caption;

    /**
     * Returns null if setPrimaryText was never called or was last called with null.
     */
    public String getPrimaryText() {
        return primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public String getFooter() {
        return footer;
    }

    public void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
