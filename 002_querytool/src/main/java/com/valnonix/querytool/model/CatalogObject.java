/*
 * Holds one catalog entry's path, name, numeric and textual type, timestamps and owner, and
 * derives from them whether the entry is a folder and its upper-case file extension.
 */
package com.valnonix.querytool.model;

public class CatalogObject {
    private String absolutePath;
    private String name;
    private int type; 
    private String typeName;
    private String lastModified;
    private String creationDate;
    private String owner;

    public CatalogObject(String absolutePath, String name, int type, String typeName, String lastModified, String creationDate, String owner) {
        this.absolutePath = absolutePath;
        this.name = name;
        this.type = type;
        this.typeName = typeName;
        this.lastModified = lastModified;
        this.creationDate = creationDate;
        this.owner = owner;
    }

    public String getName() { return name; }
    public String getAbsolutePath() { return absolutePath; }
    public int getType() { return type; }
    public String getTypeName() { return typeName; }
    public String getLastModified() { return lastModified; }
    public String getCreationDate() { return creationDate; }
    public String getOwner() { return owner; }

    public boolean isFolder() {
        // Either field alone marks a folder: type 2, or a type name of "Folder" in any letter
        // case.
        return type == TYPE_FOLDER || "Folder".equalsIgnoreCase(typeName);
    }

    public String getExtension() {
        if (isFolder() || absolutePath == null) return "";
        int dotIndex = absolutePath.lastIndexOf('.');
        int slashIndex = absolutePath.lastIndexOf('/');
        // The dot must follow the last slash, so "/a.b/report" (dot 4, slash 5) gives "" while
        // "/x/sales.xdo" gives "XDO"; with no dot both indexes may be -1 and the test fails.
        if (dotIndex > slashIndex) {
            return absolutePath.substring(dotIndex + 1).toUpperCase();
        }
        return "";
    }

    public static final int TYPE_REPORT = 0; 
    public static final int TYPE_DATA_MODEL = 0;
    public static final int TYPE_FOLDER = 2;

    @Override
    public String toString() {
        return name;
    }
}
