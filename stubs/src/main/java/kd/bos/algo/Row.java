// Stand-in for the host platform's API: one row of a query result.
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Object get(String field);

    Date getDate(String field);
}
