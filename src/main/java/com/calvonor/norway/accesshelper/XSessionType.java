/*
 * Names session types; ADMIN carries the role string "admin".
 */
package com.calvonor.norway.accesshelper;

public enum XSessionType {
    ADMIN("admin");

    private String role;

    XSessionType(String type) {this.role = type;}

    public String getRole() {
        return role;
    }
}
