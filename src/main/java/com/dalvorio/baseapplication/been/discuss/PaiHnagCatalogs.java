/*
 * Holds a named, versioned set of catalogs, each one a label plus a list of strings. Both levels
 * are plain getters and setters with no defaults, so name, version and the lists read null until
 * set.
 */
package com.dalvorio.baseapplication.been.discuss;

import java.util.List;

public class PaiHnagCatalogs {
    private String name;
    private String version;
    private List<Catalogs> data;

    public List<Catalogs> getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public void setData(List<Catalogs> data) {
        this.data = data;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Catalogs is a non-static inner class, so each instance belongs to an enclosing
     * PaiHnagCatalogs and cannot be created without one.
     */
    public class Catalogs {
        String catalog;
        List<String> list;

        public String getCatalog() {
            return catalog;
        }

        public List<String> getList() {
            return list;
        }

        public void setCatalog(String catalog) {
            this.catalog = catalog;
        }

        public void setList(List<String> list) {
            this.list = list;
        }

    }
}
