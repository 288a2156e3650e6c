package com.mibebex.ovbtools.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One captured page of a client's document. Built by DocumentUploadManager.DocumentBuilder and
 * passed as JSON to DocumentUploadService and through saved state.
 */
public class Document {
    public enum DocumentType { ANALYSIS, OTHER }

    public int pageNumber;
    public String barcode;
    public String imagePath;
    public String clientName;
    public Date creationDate;
    public Date uploadDate;
    public DocumentType documentType;
    private String batchID;
    private String uniqueID;

    public String getBatchID() {
        return batchID;
    }

    public void setBatchID(String batchID) {
        this.batchID = batchID;
    }

    @JsonProperty("uniqueID")
    public String getUniqueDocumentID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    /**
     * The pages of one batch (OTHER) share the batch ID on the backend; an analysis page is
     * identified on its own.
     */
    @JsonIgnore
    public String getDocumentIDForBackend() {
        return documentType == DocumentType.OTHER ? batchID : uniqueID;
    }
}
