package com.mibebex.ovbtools.dto;

import java.util.Map;

public class LoginResponse {
    public boolean success;
    public String text;
    /**
     * Key -> text, used by LanguageResourceManager in place of the built-in strings.
     */
    public Map<String, String> terms;
    public int maxresolution;
    public MenuItem[] menuitems;
}
