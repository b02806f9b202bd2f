// Stand-in for the host platform's API: an entity type.
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityType {

    String getName();

    String getAppId();

    Map<String, ? extends IDataEntityProperty> getProperties();
}
