/*
 * Holds the URLs of one execution folder's copied files. These are one input-data URL, replaced on
 * each set, and an ordered list of output URLs.
 */
package com.velrario.wps_hadoop.streaming;

import java.util.ArrayList;
import java.util.List;

public class ExecutionResultsInfo {

    private String inputDataUrl;
    private List<String> outputUrls = new ArrayList<>();


    public void setInputDataUrl(String inputDataUrl) {
        this.inputDataUrl = inputDataUrl;
    }
    
    public String getInputDataUrl() {
        return inputDataUrl;
    }

    public void addOutputUrl(String url) {
        this.outputUrls.add(url);
    }

    /**
     * The live internal list is returned, so changes made through it affect this object.
     */
    public List<String> getOutputUrls() {
        return outputUrls;
    }

}
