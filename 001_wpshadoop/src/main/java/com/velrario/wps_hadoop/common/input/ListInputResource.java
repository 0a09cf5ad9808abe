package com.velrario.wps_hadoop.common.input;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * One input line for each item, so the mapper gets one execution per item.
 */
public class ListInputResource implements InputResource {

    private List<String> items;

    public ListInputResource(String... items) {
        this(Arrays.asList(items));
    }

    public ListInputResource(List<String> items) {
        this.items = items;
    }

    @Override
    public void writeToStream(OutputStream stream) throws IOException {
        for (String item : items) {
            stream.write((item + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
