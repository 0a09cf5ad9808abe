package com.velrario.wps_hadoop.streaming;

/**
 * A named value handed to the streaming job. toString gives "name=value", the form in which it
 * reaches the mapper through -cmdenv.
 */
public class Parameter {

    private String name;
    private String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Parameter(String name, int value) {
        this(name, String.valueOf(value));
    }

    public Parameter(String name, float value) {
        this(name, String.valueOf(value));
    }

    public Parameter(String name, double value) {
        this(name, String.valueOf(value));
    }

    public Parameter(String name, boolean value) {
        this(name, String.valueOf(value));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
