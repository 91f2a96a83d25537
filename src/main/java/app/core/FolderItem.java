/*
 * Holds one folder's name, path, label, nesting depth and selection flag.
 */
package app.core;

public class FolderItem {

    public String name;
    public String path;
    public String label;
    public int depth = 0;
    public boolean selected;

}
