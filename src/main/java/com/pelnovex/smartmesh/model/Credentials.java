/*
 * Mutable username and password pair. Both fields are null until their setters run, and each
 * setter stores the given reference as is.
 */
package com.pelnovex.smartmesh.model;

public class Credentials {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
