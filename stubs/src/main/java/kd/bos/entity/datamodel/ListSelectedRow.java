// Stand-in for the host platform's API: a row selected on a list.
package kd.bos.entity.datamodel;

/**
 * Holds a primary key fixed at construction; bill status and number stay null until set.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;
    private String billStatus;
    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
