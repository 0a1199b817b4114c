/*
 * Pairs a permission name with whether it is granted, initially false.
 */
package world.dimx.core;

class PermissionInfo {
    public PermissionInfo(String _name) {
        name = _name;
        granted = false;
    }

    public String name;
    public boolean granted;
}
