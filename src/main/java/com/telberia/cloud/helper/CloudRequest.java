/*
 * Carries one web request: its HTTP method, URL and body are fixed at construction, while the
 * response text and the error are set afterwards.
 */
package com.telberia.cloud.helper;

public class CloudRequest {
    private final RequestType type;
    private final String url;
    private final String requestData;
    /**
     * Both the response and the error start null, and the setters may run in any order; neither
     * setter clears the other field.
     */
    private String requestResponse;
    private CloudError requestError;

    public CloudRequest(RequestType type, String url, String requestData) {
        this.type = type;
        this.url = url;
        this.requestData = requestData;
    }

    public RequestType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestData() {
        return requestData;
    }

    public String getRequestResponse() {
        return requestResponse;
    }

    public void setRequestResponse(String requestResponse) {
        this.requestResponse = requestResponse;
    }

    public CloudError getRequestError() {
        return requestError;
    }

    public void setRequestError(CloudError requestError) {
        this.requestError = requestError;
    }
}
