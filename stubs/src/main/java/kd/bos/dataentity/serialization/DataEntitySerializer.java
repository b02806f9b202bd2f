// Stand-in for the host platform's API: a data entity as text, handed on to Jackson.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {

    public static String serializerToString(Object obj, boolean isSerializeComplexProperty, boolean isIncludeNull) {
        return SerializationUtils.toJsonString(obj);
    }
}
