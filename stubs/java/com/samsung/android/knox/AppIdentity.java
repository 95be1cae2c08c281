/*
 * Stand-in for the Samsung Knox SDK, which cannot be had here: the package identity handed to
 * ApplicationPolicy; MainActivity only creates it with the no-argument constructor.
 */
package com.samsung.android.knox;

public class AppIdentity {

    public AppIdentity() {
    }
}
