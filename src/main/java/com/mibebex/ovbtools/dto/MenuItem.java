package com.mibebex.ovbtools.dto;

public class MenuItem {
    public enum ItemType { WEB, PDF, SCANNER, COUNTRY }

    public int id;
    public String type;
    public String icon;
    public String title;
    public String url;

    /**
     * Null for a type this app does not know.
     */
    public ItemType getItemType() {
        try {
            return ItemType.valueOf(type);
        } catch (Exception e) {
            return null;
        }
    }
}
