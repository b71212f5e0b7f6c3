/*
 * Holds download strings: a header name, ENDPOINT, and three endpoint names written without a host
 * or slashes.
 */
package com.bravorio.aridriver.Constant;

public class Download {
    public final static String ENDPOINT_HEADER = "ENDPOINT";

    public final static String ENDPOINT_URL = "DownloadForAndroid";
    public final static String GET_VIOLATION_DOCUMENT_DOWNLOAD = "GetViolationDocumentDownload";
    public static final String DOWNLOAD_DOCUMENT = "DownloadDocument";
}
