// Stand-in for the EO catalogue client and its single sign-on: only the members that this project
// calls. The sign-on signs in to nothing; a data set is the Atom entry at its URI.
package com.velrario.jcatalogue.client;

import java.io.IOException;
import java.net.URI;

public class CatalogueClient {

    public void registerUmSsoCredentials(URI loginUri, HttpMethod method, Parameter[] parameters) {
    }

    public DataSet getDataSet(URI uri) throws IOException {
        return new DataSet(uri);
    }
}
