// Stand-in for the host platform's API: the current request's user.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Host setup: the signed-in user. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
