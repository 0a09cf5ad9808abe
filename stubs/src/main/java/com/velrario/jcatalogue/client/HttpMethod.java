// Stand-in for the catalogue client's HttpMethod: only the members that this project calls.
package com.velrario.jcatalogue.client;

public enum HttpMethod {
    POST
}
