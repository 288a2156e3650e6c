/*
 * Server answer listing the countries to choose from.
 */
package com.mibebex.ovbtools.dto;

public class CountriesResponse {
    public boolean success;
    public String text;
    public Country[] countries;
    public String countries_text;
}
