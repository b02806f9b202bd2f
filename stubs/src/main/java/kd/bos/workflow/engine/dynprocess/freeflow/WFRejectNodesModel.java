// Stand-in for the host platform's API: a node a workflow task can be rejected to.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFRejectNodesModel {

    private final String itemId;
    private final String name;

    public WFRejectNodesModel(String itemId, String name) {
        this.itemId = itemId;
        this.name = name;
    }

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }
}
