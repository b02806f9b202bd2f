// Stand-in for the host platform's API: workflow definitions, tasks and instances in memory.
package kd.bos.servicehelper.workflow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;

public class WorkflowServiceHelper {

    private static final Map<Long, List<WFFlowElement>> DEFINITIONS = new HashMap<>();
    // taskId -> {procDefId, nodeId}
    private static final Map<Long, Object[]> TASKS = new HashMap<>();
    private static final Map<Long, Long> INSTANCES = new HashMap<>();
    private static final List<String> SHOWN_FLOWCHARTS = new ArrayList<>();

    public WorkflowServiceHelper() {
    }

    // host setup
    public static void addProcessDefinition(long procDefId, List<WFFlowElement> elements) {
        DEFINITIONS.put(procDefId, elements);
    }

    // host setup
    public static void addTask(long taskId, long procDefId, String nodeId) {
        TASKS.put(taskId, new Object[]{procDefId, nodeId});
    }

    // host setup
    public static void addProcessInstance(long procInstId, long procDefId) {
        INSTANCES.put(procInstId, procDefId);
    }

    // read-back: entries "pageId:businessKey"
    public static List<String> getShownFlowcharts() {
        return new ArrayList<>(SHOWN_FLOWCHARTS);
    }

    public static void clear() {
        DEFINITIONS.clear();
        TASKS.clear();
        INSTANCES.clear();
        SHOWN_FLOWCHARTS.clear();
    }

    // User-task nodes on the paths from the start element(s) to the task's node, in walk order.
    public static List<WFRejectNodesModel> getRejectNodes(long taskId, String action) {
        List<WFRejectNodesModel> result = new ArrayList<>();
        Object[] task = TASKS.get(taskId);
        if (task == null) {
            return result;
        }
        List<WFFlowElement> elements = DEFINITIONS.get((Long) task[0]);
        String taskNodeId = (String) task[1];
        if (elements == null || taskNodeId == null) {
            return result;
        }
        Map<String, WFFlowElement> byId = new HashMap<>();
        for (WFFlowElement element : elements) {
            byId.put(element.getId(), element);
        }
        // breadth-first walk from the start elements, not going past the task's node
        Set<String> visited = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        for (WFFlowElement element : elements) {
            if ("StartSignalEvent".equals(element.getType()) && visited.add(element.getId())) {
                queue.add(element.getId());
            }
        }
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (id.equals(taskNodeId)) {
                continue;
            }
            for (String next : nextIds(byId.get(id))) {
                if (visited.add(next)) {
                    queue.add(next);
                }
            }
        }
        for (String id : visited) {
            WFFlowElement element = byId.get(id);
            if (element != null && !id.equals(taskNodeId) && "UserTask".equals(element.getType())
                    && reaches(id, taskNodeId, byId)) {
                result.add(new WFRejectNodesModel(id, element.getName()));
            }
        }
        return result;
    }

    public static List<WFFlowElement> getProcElementsByProcDefId(long procDefId) {
        return DEFINITIONS.get(procDefId);
    }

    public static void viewFlowchart(String pageId, Object businessKey) {
        // Here the call only records the page and the business key and prints them; no flowchart
        // page is shown, unlike on the platform.
        SHOWN_FLOWCHARTS.add(pageId + ":" + businessKey);
        System.out.println("viewFlowchart " + pageId + " " + businessKey);
    }

    public Object getNodeProp(long procInstId, String nodeId, String propName) {
        Long procDefId = INSTANCES.get(procInstId);
        List<WFFlowElement> elements = procDefId == null ? null : DEFINITIONS.get(procDefId);
        if (elements == null) {
            return null;
        }
        for (WFFlowElement element : elements) {
            if (element.getId() != null && element.getId().equals(nodeId)) {
                return element.getProperties().get(propName);
            }
        }
        return null;
    }

    private static List<String> nextIds(WFFlowElement element) {
        List<String> ids = new ArrayList<>();
        if (element != null && element.getNextNodes() != null) {
            for (WFFlowNode node : element.getNextNodes()) {
                if (node != null && node.getId() != null) {
                    ids.add(node.getId());
                }
            }
        }
        return ids;
    }

    private static boolean reaches(String fromId, String targetId, Map<String, WFFlowElement> byId) {
        Set<String> seen = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>(nextIds(byId.get(fromId)));
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (id.equals(targetId)) {
                return true;
            }
            if (seen.add(id)) {
                queue.addAll(nextIds(byId.get(id)));
            }
        }
        return false;
    }
}
