/* Stand-in for the scan engine's model of one OpenAPI operation: the spec path it was built from. */
package com.galbevio.hste.extension.openapi.converter.swagger;

public class OperationModel {

    private final String path;

    public OperationModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
