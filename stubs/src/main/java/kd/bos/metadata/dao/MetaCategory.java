// Stand-in for the host platform's API: categories of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
