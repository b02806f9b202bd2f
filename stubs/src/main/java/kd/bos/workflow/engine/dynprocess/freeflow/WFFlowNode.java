// Stand-in for the host platform's API: a reference to a next node in a workflow definition.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowNode {

    private final String id;

    public WFFlowNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
