// Stand-in for the catalogue client's Parameter: only the members that this project calls.
package com.velrario.jcatalogue.client;

/**
 * A field of the sign-on form.
 */
public class Parameter {

    public Parameter(String name, String value) {
    }
}
