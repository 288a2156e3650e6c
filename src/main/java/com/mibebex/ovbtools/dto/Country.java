/*
 * One selectable country and its server addresses.
 */
package com.mibebex.ovbtools.dto;

public class Country {
    public String country_code;
    public String name;
    public String login_url;
    public String qr_code_reader_url;
    public String document_upload_url;
    public String forgot_your_password_link;
    public String forgot_your_password_text;
}
