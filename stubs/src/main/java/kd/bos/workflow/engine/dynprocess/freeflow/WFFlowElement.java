// Stand-in for the host platform's API: an element of a workflow definition.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFFlowElement {

    private final String id;
    private final String name;
    private final String type;
    private List<WFFlowNode> nextNodes;
    private final Map<String, Object> properties = new HashMap<>();

    public WFFlowElement(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<WFFlowNode> getNextNodes() {
        return nextNodes;
    }

    // host setup
    public void setNextNodes(List<WFFlowNode> nextNodes) {
        this.nextNodes = nextNodes;
    }

    // node properties, such as "allowRejectAndGoBack"
    public Map<String, Object> getProperties() {
        return properties;
    }
}
