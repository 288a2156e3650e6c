/*
 * Server answer to a document upload: success flag and message.
 */
package com.mibebex.ovbtools.dto;

public class DocumentUploadResponse {
    public boolean success;
    public String text;
}
