/*
 * Server answer to a barcode validation, read into public fields named like the response keys.
 */
package com.mibebex.ovbtools.dto;

public class BarCodeValidationResponse {
    public boolean success;
    public String text;
    public boolean permission;
    public String link;
    public int menu_id;
    public String client_full_name;
    public int only_one_page;
    public int skip_upload_page;
    /**
     * An Integer rather than int, so an absent value stays null instead of 0.
     */
    public Integer edge_detection;
    public int square_cropping;
    public String button_left_text;
    public String button_right_text;
}
